package com.mireRia.ocr

import android.content.Context
import com.mireRia.ai.AiModelFiles
import com.mireRia.ai.CardAiVerifier
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.OcrStatus
import com.mireRia.util.ImageUtils
import com.mireRia.util.LocationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Runs OCR for a saved contact (both card sides) and merges the results into the record.
 * Scheduled work runs on an app-scoped coroutine, then the on-device AI check runs automatically
 * when enabled — even if the originating screen has already closed.
 */
object CardScanProcessor {

    /**
     * Launched bodies run on the main thread, so the plain sets below are only changed there after
     * launch; immediate dispatch skips a re-post when already on main.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val inFlight = mutableSetOf<String>()
    private val aiQueued = mutableSetOf<String>()
    private val aiMutex = Mutex() // serialise model calls across contacts

    /** Stamps the current GPS fix (and City/Country where blank) on a contact that has no location yet. */
    fun attachLocation(contactId: String, store: ContactStore, context: Context) {
        val appContext = context.applicationContext
        if (!SettingsStore(appContext).attachLocation) return
        if (!LocationProvider.hasPermission(appContext)) return
        scope.launch {
            // A failed or missing fix drops the update silently.
            val fix = runCatching { LocationProvider.current(appContext) }.getOrNull() ?: return@launch
            val contact = store.find(contactId) ?: return@launch
            // Checked after the fix arrives, so a location set in the meantime is never
            // overwritten.
            if (contact.geoLat != null) return@launch
            store.update(
                contact.copy(
                    city = contact.city.ifBlank { fix.city },
                    country = contact.country.ifBlank { fix.country },
                    geoLat = fix.latitude,
                    geoLng = fix.longitude,
                ),
            )
        }
    }

    /** Finishes any OCR left processing and AI-checks anything awaiting review. */
    fun resumePending(store: ContactStore, context: Context) {
        val appContext = context.applicationContext
        if (SettingsStore(appContext).aiAutoCheck && AiModelFiles.selectedIsReady(appContext)) {
            scope.launch { CardAiVerifier.get(appContext).warmUp() } // warm up the model
        }
        for (c in store.contacts) {
            // CHECKING with nothing queued was left by a stopped process: that check is run again.
            val stale = c.aiStatus == AiStatus.CHECKING && c.id !in aiQueued
            if (stale) store.update(c.copy(aiStatus = AiStatus.NONE))
            when {
                c.ocrStatus == OcrStatus.PROCESSING -> process(c.id, store, context)
                // Otherwise only unreviewed contacts with finished OCR and no AI attempt yet are
                // checked again.
                c.ocrStatus == OcrStatus.DONE && (stale || !c.reviewed && c.aiStatus == AiStatus.NONE) ->
                    queueAiCheck(c.id, store, context)
            }
        }
    }

    fun process(contactId: String, store: ContactStore, context: Context) {
        // A second call for a contact whose OCR is still running returns at once; the id is
        // released in the finally below.
        if (!inFlight.add(contactId)) return
        scope.launch {
            try {
                val contact = store.find(contactId) ?: return@launch
                // Both sides are read at once; if either throws, the other is cancelled and the
                // catch marks the contact FAILED.
                val (front, back) = coroutineScope {
                    val f = async { readSide(contact.photoPath) }
                    val b = async { readSide(contact.backPhotoPath) }
                    f.await() to b.await()
                }
                // Re-read the store; the contact may have changed during OCR.
                val live = store.find(contactId) ?: return@launch
                // Both sides fail when their paths are blank or their images don't decode.
                if (front == null && back == null) {
                    store.update(live.copy(ocrStatus = OcrStatus.FAILED, ocrConfidence = 0))
                    return@launch
                }
                val merged = merge(live, front, back)
                store.update(merged.copy(ocrConfidence = confidenceOf(merged, aiChecked = false)))
                // Runs after the DONE update so runAiCheck sees ocrStatus DONE.
                queueAiCheck(contactId, store, context)
            } catch (_: Exception) {
                store.find(contactId)?.let { store.update(it.copy(ocrStatus = OcrStatus.FAILED)) }
            } finally {
                inFlight.remove(contactId)
            }
        }
    }

    private fun queueAiCheck(contactId: String, store: ContactStore, context: Context) {
        val appContext = context.applicationContext
        if (!SettingsStore(appContext).aiAutoCheck) return
        if (!AiModelFiles.selectedIsReady(appContext)) return
        if (!aiQueued.add(contactId)) return
        // Marked CHECKING right away, so contacts waiting on the mutex already show as checking.
        store.find(contactId)?.takeIf { it.aiStatus != AiStatus.CHECKING }?.let {
            store.update(it.copy(aiStatus = AiStatus.CHECKING))
        }
        scope.launch {
            try {
                aiMutex.withLock { runAiCheck(contactId, store, appContext) }
            } finally {
                aiQueued.remove(contactId)
            }
        }
    }

    private suspend fun runAiCheck(contactId: String, store: ContactStore, context: Context) {
        val contact = store.find(contactId) ?: return
        // Resetting CHECKING to NONE lets resumePending queue this contact again once its OCR is
        // done.
        if (contact.ocrStatus != OcrStatus.DONE) {
            if (contact.aiStatus == AiStatus.CHECKING) store.update(contact.copy(aiStatus = AiStatus.NONE))
            return
        }
        runCatching { CardAiVerifier.get(context).check(contact) }
            .onSuccess { verified ->
                val live = store.find(contactId) ?: return
                // A field differing from the pre-call snapshot was edited during the model call
                // and is kept. A non-blank field on a manually edited contact is also kept.
                // Otherwise the model's value wins.
                fun keep(current: String, base: String, result: String) =
                    if (current != base || (live.manuallyEdited && current.isNotBlank())) current else result
                val updated = live.copy(
                    // Only fill fields the user did not change during the model call.
                    name = keep(live.name, contact.name, verified.corrected.name),
                    title = keep(live.title, contact.title, verified.corrected.title),
                    company = keep(live.company, contact.company, verified.corrected.company),
                    email = keep(live.email, contact.email, verified.corrected.email),
                    phone = keep(live.phone, contact.phone, verified.corrected.phone),
                    website = keep(live.website, contact.website, verified.corrected.website),
                    aiStatus = AiStatus.DONE,
                    aiSummary = verified.summary,
                )
                store.update(updated.copy(ocrConfidence = confidenceOf(updated, aiChecked = true)))
            }
            .onFailure { e ->
                val live = store.find(contactId) ?: return
                store.update(live.copy(aiStatus = AiStatus.FAILED, aiSummary = "AI check failed: ${e.message ?: "unknown error"}"))
            }
    }

    /** Heuristic confidence 0–100 based on which fields are present (+ AI check). */
    private fun confidenceOf(c: Contact, aiChecked: Boolean): Int {
        var score = 0
        if (c.email.isNotBlank()) score += 30
        if (c.phone.isNotBlank()) score += 25
        if (c.name.isNotBlank()) score += 20
        if (c.company.isNotBlank()) score += 15
        if (c.title.isNotBlank()) score += 5
        if (c.website.isNotBlank()) score += 5
        // AI check raises confidence.
        if (aiChecked) score = ((score + 100) / 2).coerceAtLeast(score)
        // The field weights sum to exactly 100.
        return score.coerceIn(0, 100)
    }

    private suspend fun readSide(path: String): Contact? {
        if (path.isBlank()) return null
        val bitmap = withContext(Dispatchers.IO) {
            ImageUtils.decodeUprightSampledBitmap(File(path), 1600)
        } ?: return null
        return CardOcrParser.parse(CardOcrParser.recognize(bitmap))
    }

    /** Current value wins; otherwise fill the gap from front, then back. */
    private fun pick(current: String, front: String?, back: String?) =
        current.ifBlank { front.orEmpty().ifBlank { back.orEmpty() } }

    private fun merge(current: Contact, front: Contact?, back: Contact?): Contact {
        val sides = buildList {
            // The FRONT label is added only when a back result exists, so a front-only scan keeps
            // its text unlabelled.
            front?.rawOcrText?.takeIf { it.isNotBlank() }?.let { add(if (back != null) "FRONT\n$it" else it) }
            back?.rawOcrText?.takeIf { it.isNotBlank() }?.let { add("BACK\n$it") }
        }
        // Fields only fill blanks, but rawOcrText is replaced by this scan's text rather than
        // appended.
        return current.copy(
            name = pick(current.name, front?.name, back?.name),
            title = pick(current.title, front?.title, back?.title),
            company = pick(current.company, front?.company, back?.company),
            email = pick(current.email, front?.email, back?.email),
            phone = pick(current.phone, front?.phone, back?.phone),
            website = pick(current.website, front?.website, back?.website),
            rawOcrText = sides.joinToString("\n\n"),
            ocrStatus = OcrStatus.DONE,
        )
    }
}
