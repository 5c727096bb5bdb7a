// Stand-in for the LiteRT-LM engine (com.google.ai.edge.litertlm.Engine / Conversation), the
// on-device LLM runtime, which no reachable registry serves. No model runs here: the engine checks
// that the model file is there, and a conversation answers from the request itself - for a card check
// the fields it was given, tidied, as JSON with "confidence":"medium"; for audio a short note that it
// can't transcribe. Only what ai/CardAiVerifier.kt calls is written.
package com.google.ai.edge.litertlm

import java.io.File
import org.json.JSONObject
import org.json.JSONTokener

class Engine(private val config: EngineConfig) : AutoCloseable {

    private var initialized = false
    private var closed = false

    /** Loads the model: throws when the file is missing or the backend isn't available here. */
    fun initialize() {
        check(!closed) { "Engine is closed" }
        val model = File(config.modelPath)
        if (!model.isFile) throw IllegalArgumentException("Model file not found: ${config.modelPath}")
        // This host has no GPU delegate; CPU is the backend that loads.
        if (config.backend is Backend.GPU) throw IllegalStateException("GPU backend isn't available on this device")
        initialized = true
    }

    fun createConversation(config: ConversationConfig): Conversation {
        check(initialized && !closed) { "Engine isn't initialized" }
        return Conversation(config)
    }

    override fun close() {
        closed = true
        initialized = false
    }
}

class Conversation internal constructor(private val config: ConversationConfig) : AutoCloseable {

    private var closed = false

    fun sendMessage(contents: Contents, responseFormat: ResponseFormat? = null): Message {
        check(!closed) { "Conversation is closed" }
        val audio = contents.contents.filterIsInstance<Content.AudioFile>()
        val answer = if (audio.isNotEmpty()) audioNote(audio) else fieldsAnswer(contents, responseFormat)
        return Message(Contents.of(answer))
    }

    override fun close() {
        closed = true
    }

    private fun audioNote(audio: List<Content.AudioFile>): String = audio.joinToString("\n") {
        val file = File(it.path)
        "- The stand-in AI engine can't transcribe audio: ${file.name} (${file.length()} bytes) was not listened to."
    }

    /**
     * The JSON object after "Fields guessed from the OCR text:", its strings tidied, with
     * "confidence":"medium"; under a JSON response format every required key is present.
     */
    private fun fieldsAnswer(contents: Contents, responseFormat: ResponseFormat?): String {
        val text = contents.contents.filterIsInstance<Content.Text>().joinToString("\n") { it.text }
        val marker = text.indexOf(FIELDS_MARKER)
        val fields = runCatching {
            JSONTokener(text.substring(text.indexOf('{', marker.coerceAtLeast(0)))).nextValue() as JSONObject
        }.getOrNull()
        if (marker < 0 || fields == null) return "The stand-in AI engine found no fields to check in this request."

        val answer = JSONObject()
        for (key in fields.keys()) {
            val value = fields.opt(key)
            answer.put(key, if (value is String) tidy(key, value) else value)
        }
        answer.put("confidence", "medium")
        if (responseFormat != null && config.constrainDecoding) {
            val required = runCatching { JSONObject(responseFormat.jsonSchema).optJSONArray("required") }.getOrNull()
            for (i in 0 until (required?.length() ?: 0)) {
                val key = required!!.optString(i)
                if (!answer.has(key)) answer.put(key, "")
            }
        }
        return answer.toString()
    }

    /** Trims and collapses spaces; an email or website loses its spaces, an email is lower-cased. */
    private fun tidy(key: String, value: String): String {
        val collapsed = value.trim().replace(Regex("\\s+"), " ")
        return when (key) {
            "email" -> collapsed.replace(" ", "").lowercase()
            "website" -> collapsed.replace(" ", "")
            else -> collapsed
        }
    }

    private companion object {
        const val FIELDS_MARKER = "Fields guessed from the OCR text:"
    }
}
