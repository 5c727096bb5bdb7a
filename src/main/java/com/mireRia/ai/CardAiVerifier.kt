/*
 * Checks a business card's OCR'd contact fields with a model running on the device, and turns
 * recorded stand conversations into meeting notes. For a card, check builds a prompt from the
 * current fields, the OCR text and any card photos, and asks first for schema-constrained JSON,
 * then for a free-form answer. It then merges only the values that pass validation into a copy of
 * the contact, along with a summary of what changed. check, summariseConversation, warmUp and
 * release each hold the mutex and run on one worker thread. On that thread the engine is loaded
 * lazily, rebuilt when the selected model changes, and dropped by release.
 */
package com.mireRia.ai

import android.content.Context
import com.mireRia.model.Contact
import com.mireRia.util.ImageUtils
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ResponseFormat
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ThinkingConfig
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Double-checks OCR'd business-card fields with a model running on the device
 * through the LiteRT-LM engine (`com.google.ai.edge.litertlm`).
 *
 * The engine is kept loaded across calls on a single worker thread and released
 * by [CardAiVerifier.release].
 */
class CardAiVerifier private constructor(private val appContext: Context) {

    /**
     * corrected is a copy of the input contact with accepted model values; summary lists each
     * changed field and may add a low-confidence warning.
     */
    data class Result(val corrected: Contact, val summary: String)

    /**
     * Every engine creation, use and close runs on this one named thread, so engine and
     * loadedModel are only read or written from it.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { r -> Thread(r, "carddrop-gemma") }
        .asCoroutineDispatcher()
    /**
     * Held around each dispatcher block so that one request, including an engine reload or
     * release, finishes before the next starts.
     */
    private val mutex = Mutex()
    /**
     * The live engine and the model it was built from; ensureEngine compares loadedModel with the
     * current selection to decide whether to reuse the engine.
     */
    private var engine: Engine? = null
    private var loadedModel: AiModel? = null

    suspend fun check(card: Contact): Result = mutex.withLock {
        withContext(dispatcher) {
            val engine = ensureEngine()
            val model = AiModelFiles.selectedModel(appContext)
            val contents = buildContents(card, model)
            // Try a schema-constrained answer first and fall back to a free-form
            // one if that fails or produces nothing parseable.
            val raw = runCatching { ask(engine, contents, model, constrainToJson = true) }.getOrNull()
            // An exception from the constrained pass gives a null raw, and text with no parseable
            // braces gives a null json; either case triggers the free-form pass. If that also
            // yields nothing, the call throws.
            val json = raw?.let(::extractJson)
                ?: extractJson(ask(engine, contents, model, constrainToJson = false))
                ?: throw IllegalStateException("The AI's answer wasn't valid JSON")
            buildResult(card, json)
        }
    }

    /**
     * Whether the selected model can read audio, which [summariseConversation] needs.
     */
    fun canSummariseAudio(): Boolean = AiModelFiles.selectedModel(appContext).readsAudio

    /**
     * Turns a recorded conversation into short meeting notes with the on-device
     * model. Throws when the selected model can't read audio or the recording is
     * missing; callers should check [canSummariseAudio] first.
     */
    suspend fun summariseConversation(audioPath: String): String = mutex.withLock {
        withContext(dispatcher) {
            val model = AiModelFiles.selectedModel(appContext)
            // Both preconditions are checked before ensureEngine, so a text-only model or a
            // missing file never causes a model load.
            if (!model.readsAudio) {
                throw IllegalStateException("${model.displayName} can't listen to recordings - pick Gemma 4 in Settings")
            }
            if (!File(audioPath).exists()) throw IllegalStateException("That recording is missing")

            val engine = ensureEngine()
            val contents = Contents.of(
                listOf(
                    Content.AudioFile(audioPath),
                    Content.Text(
                        "The audio is a conversation at a trade show stand between our rep and a visitor. " +
                            "Summarise it in at most six short bullet points: what the visitor needs, products or " +
                            "specifications mentioned, quantities or timelines, any objection, and the agreed next step. " +
                            "Use only what is said. Reply with the bullet points only.",
                    ),
                ),
            )
            // Each call opens its own conversation and closes it through use, so no history
            // carries over between recordings; topK = 1 makes sampling effectively greedy.
            engine.createConversation(
                ConversationConfig(
                    systemInstruction = Contents.of(
                        "You write short, factual meeting notes for a B2B sales team. Never invent details.",
                    ),
                    samplerConfig = SamplerConfig(topK = 1, topP = 0.95, temperature = 0.2),
                    maxOutputTokens = 400,
                    thinkingConfig = ThinkingConfig(false),
                ),
            ).use { conversation ->
                val reply = conversation.sendMessage(contents)
                // Only text parts of the reply are kept, joined with no separator and trimmed; an
                // empty reply gives an empty string rather than an error.
                reply.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }.trim()
            }
        }
    }

    /**
     * The system prompt depends on whether the model reads photos. Decoding constraint and the
     * JSON response format are applied together, and only when constrainToJson is set. The text is
     * returned untrimmed because extractJson copes with surrounding text.
     */
    private fun ask(engine: Engine, contents: Contents, model: AiModel, constrainToJson: Boolean): String {
        val systemText = if (model.readsPhoto) SYSTEM_PROMPT_WITH_PHOTO else SYSTEM_PROMPT_TEXT_ONLY
        engine.createConversation(
            ConversationConfig(
                systemInstruction = Contents.of(systemText),
                samplerConfig = SamplerConfig(topK = 1, topP = 0.95, temperature = 0.1),
                maxOutputTokens = 300,
                thinkingConfig = ThinkingConfig(false),
                constrainDecoding = constrainToJson,
            ),
        ).use { conversation ->
            val reply = if (constrainToJson) {
                conversation.sendMessage(contents, responseFormat = ResponseFormat.json(RESPONSE_SCHEMA))
            } else {
                conversation.sendMessage(contents)
            }
            return reply.contents.contents.filterIsInstance<Content.Text>()
                .joinToString("") { it.text }
        }
    }

    /**
     * The old engine is closed (errors ignored) and cleared before the download check, so a failed
     * reload leaves engine null rather than bound to the wrong model. createEngine returns null
     * only for GPU, so the CPU attempt either returns an engine or throws, and the !! is never
     * reached.
     */
    private fun ensureEngine(): Engine {
        val model = AiModelFiles.selectedModel(appContext)
        engine?.let { running ->
            if (loadedModel == model) return running
            runCatching { running.close() }
            engine = null
        }
        if (!AiModelFiles.isReady(appContext, model)) {
            throw IllegalStateException("The ${model.displayName} model isn't downloaded yet")
        }
        val path = AiModelFiles.file(appContext, model).absolutePath
        val created = createEngine(path, model, useGpu = true)
            ?: createEngine(path, model, useGpu = false)!!
        engine = created
        loadedModel = model
        return created
    }

    /**
     * A partly built engine is closed on any failure. A GPU failure returns null so the caller can
     * retry on CPU, while a CPU failure is rethrown as IllegalStateException carrying the cause.
     * maxNumImages of 2 covers the front and back photos that buildContents can attach.
     */
    private fun createEngine(path: String, model: AiModel, useGpu: Boolean): Engine? {
        var candidate: Engine? = null
        return try {
            val backend = if (useGpu) Backend.GPU() else Backend.CPU()
            candidate = Engine(
                EngineConfig(
                    modelPath = path,
                    backend = backend,
                    visionBackend = if (useGpu) Backend.GPU() else Backend.CPU(),
                    maxNumTokens = 2048,
                    maxNumImages = if (model.readsPhoto) 2 else null,
                    cacheDir = appContext.cacheDir.absolutePath,
                ),
            )
            candidate.initialize()
            candidate
        } catch (t: Throwable) {
            runCatching { candidate?.close() }
            if (useGpu) {
                null
            } else {
                throw IllegalStateException("Couldn't load the AI model: ${t.message}", t)
            }
        }
    }

    /**
     * Loads the engine ahead of use; failures are swallowed here and surface again on the next
     * check or summary call.
     */
    suspend fun warmUp() {
        mutex.withLock { withContext(dispatcher) { runCatching { ensureEngine() } } }
    }

    /**
     * After this, the next call reloads the engine from the selected model file.
     */
    suspend fun release() = mutex.withLock {
        withContext(dispatcher) {
            runCatching { engine?.close() }
            engine = null
            loadedModel = null
        }
    }

    /**
     * Photos are attached only for photo-reading models, and only paths that are non-blank and
     * exist on disk. The intro line follows the photo count: with only a front photo, the prompt
     * says "The image is the business card."
     */
    private fun buildContents(card: Contact, model: AiModel): Contents {
        val imagePaths = if (model.readsPhoto) {
            listOf(card.photoPath, card.backPhotoPath).filter { it.isNotBlank() && File(it).exists() }
        } else {
            emptyList()
        }
        val current = JSONObject().apply {
            put("name", card.name)
            put("title", card.title)
            put("company", card.company)
            put("email", card.email)
            put("phone", card.phone)
            put("website", card.website)
        }
        val ocr = card.rawOcrText
        val instructions = buildString {
            append(
                when {
                    !model.readsPhoto -> "Text read from a business card by OCR (no photo available)."
                    imagePaths.isEmpty() -> "No photo is available for this card."
                    imagePaths.size == 1 -> "The image is the business card."
                    else -> "The first image is the front of the business card, the second is the back."
                },
            )
            append("\n\nOCR text:\n")
            // A blank OCR result is shown as "(none)" so the section is never empty.
            append(ocr.ifBlank { "(none)" })
            append("\n\nFields guessed from the OCR text:\n")
            // Indented with two spaces so the model sees one field per line.
            append(current.toString(2))
            append(if (model.readsPhoto) "\n\nCheck every field against the card and return the corrected fields as JSON." else "\n\nCheck every field against the OCR text and return the corrected fields as JSON.")
        }
        // When jpegForUpload returns null, the original file is attached by path instead of as
        // bytes; images always come before the text part.
        val attachments = imagePaths.map { path ->
            ImageUtils.jpegForUpload(path, AI_IMAGE_MAX_DIMENSION, 90)
                ?.let { Content.ImageBytes(it) }
                ?: Content.ImageFile(path)
        }
        return Contents.of(attachments + Content.Text(instructions))
    }

    /**
     * A model value replaces the original only when it is non-blank and passes its check. A reply
     * phone of "555" has 3 digits, outside 7..15, so the original phone stays. A blank reply keeps
     * the old value, so the model can never clear a field. Each change is reported, for example
     * "Title: Sa1es Manager → Sales Manager", or "Phone added: …" when the field was blank.
     */
    private fun buildResult(card: Contact, json: JSONObject): Result {
        val corrected = card.copy(
            name = json.pick("name", card.name),
            title = json.pick("title", card.title),
            company = json.pick("company", card.company),
            email = json.pick("email", card.email) { it.matches(EMAIL_REGEX) },
            phone = json.pick("phone", card.phone) { it.count(Char::isDigit) in 7..15 },
            website = json.pick("website", card.website) { it.contains('.') && !it.contains(' ') },
        )
        val changes = listOf(
            Triple("Name", card.name, corrected.name),
            Triple("Title", card.title, corrected.title),
            Triple("Company", card.company, corrected.company),
            Triple("Email", card.email, corrected.email),
            Triple("Phone", card.phone, corrected.phone),
            Triple("Website", card.website, corrected.website),
        )
            .filter { (_, before, after) -> before != after }
            .map { (field, before, after) ->
                if (before.isBlank()) "$field added: $after" else "$field: $before → $after"
            }
        val summary = buildString {
            append(
                if (changes.isEmpty()) {
                    "Checked against the card photo - no corrections needed."
                } else {
                    "Corrected ${changes.joinToString("; ")}"
                },
            )
            // Only "low", in any case, adds the warning; a missing confidence gives "" and adds
            // nothing.
            if (json.optString("confidence").equals("low", ignoreCase = true)) {
                append(". The AI wasn't confident about this card - check the details carefully.")
            }
        }
        return Result(corrected, summary)
    }

    /**
     * Takes the span from the first '{' to the last '}', so prose or code fences around the object
     * are ignored. It returns null when there are no braces in order or when the span fails to
     * parse.
     */
    private fun extractJson(text: String): JSONObject? {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull()
    }

    /**
     * The value is trimmed before the blank and ok checks, and the trimmed form is what gets
     * stored.
     */
    private fun JSONObject.pick(key: String, fallback: String, ok: (String) -> Boolean = { true }): String {
        val value = optString(key, "").trim()
        return if (value.isNotBlank() && ok(value)) value else fallback
    }

    companion object {
        @Volatile
        private var instance: CardAiVerifier? = null

        /**
         * Double-checked locking on a volatile field. Only the application context is kept, so the
         * first caller's context decides it and no activity is retained.
         */
        fun get(context: Context): CardAiVerifier {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: CardAiVerifier(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Passed to jpegForUpload as the maximum image dimension, with quality 90.
         */
        private const val AI_IMAGE_MAX_DIMENSION = 1024
        /**
         * Used with matches, so the whole value must be one address with an @, a dot and a
         * top-level part of at least two letters.
         */
        private val EMAIL_REGEX = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
        /**
         * Used when the model reads photos; it tells the model to compare against the card image
         * as well as the OCR text.
         */
        private const val SYSTEM_PROMPT_WITH_PHOTO =
            "You check contact details that OCR read from a business card. " +
                "Compare them with the card image and the OCR text, and return corrected values.\n" +
                "Rules:\n" +
                "- Fix OCR mistakes such as O/0, l/1/I, S/5, rn/m, missing or extra characters, " +
                "and broken email addresses or website domains.\n" +
                "- Put each value in the right field: name is the person, title is their job title, " +
                "company is the organisation.\n" +
                "- Use only information printed on the card. If a field is not on the card, " +
                "return an empty string. Never invent details.\n" +
                "- Keep phone numbers as printed, including any country code. " +
                "If there are several, prefer the mobile number.\n" +
                "- confidence is how sure you are that the fields now match the card: high, medium or low.\n" +
                "Reply with JSON only."

        /**
         * Used for text-only models; it limits corrections to text present in the OCR output.
         */
        private const val SYSTEM_PROMPT_TEXT_ONLY =
            "You check contact details that OCR read from a business card. " +
                "You see only the OCR text, not the card. Fix what is clearly wrong and return " +
                "corrected values.\n" +
                "Rules:\n" +
                "- Fix OCR mistakes such as O/0, l/1/I, S/5, rn/m, missing or extra characters, " +
                "and broken email addresses or website domains.\n" +
                "- Put each value in the right field: name is the person, title is their job title, " +
                "company is the organisation.\n" +
                "- Use only text that appears in the OCR output. If a field isn't there, " +
                "return an empty string. Never invent details.\n" +
                "- Keep phone numbers as printed, including any country code. " +
                "If there are several, prefer the mobile number.\n" +
                "- confidence is how sure you are that the fields now match the card: high, medium or low.\n" +
                "Reply with JSON only."

        /**
         * Used only on the constrained pass. All seven keys are required, and confidence is
         * limited to high, medium or low, which is what buildResult checks for.
         */
        private const val RESPONSE_SCHEMA =
            "{\"type\":\"object\",\"properties\":{\n" +
                "  \"name\":{\"type\":\"string\"},\"title\":{\"type\":\"string\"},\"company\":{\"type\":\"string\"},\n" +
                "  \"email\":{\"type\":\"string\"},\"phone\":{\"type\":\"string\"},\"website\":{\"type\":\"string\"},\n" +
                "  \"confidence\":{\"type\":\"string\",\"enum\":[\"high\",\"medium\",\"low\"]}},\n" +
                " \"required\":[\"name\",\"title\",\"company\",\"email\",\"phone\",\"website\",\"confidence\"]}"
    }
}
