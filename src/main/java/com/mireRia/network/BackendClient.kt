/*
 * Builds one multipart POST per contact from its fields, device details, pre-formatted follow-up
 * texts and any card, stall and voice attachments, then sends it with OkHttp and turns the reply
 * into a SendResult. sendContact builds, sends and maps errors. syncContact reuses it with no
 * channels and the sync flag set. parseResult and isOk read per-channel outcomes from the JSON
 * reply against the shared OK_VALUES set. Every failure, including thrown exceptions, comes back
 * as a SendResult with both flags false and a message, so callers check the error string instead
 * of catching. The call blocks the calling thread until a reply arrives or a timeout fires.
 */
package com.mireRia.network

import com.mireRia.messaging.FollowUpMessages
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.util.ImageUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts scanned contacts, their card and stall photos and the voice note
 * to the backend as multipart form data.
 */
class BackendClient(
    private val backendUrl: String,
    private val sharedSecret: String,
    private val senderName: String,
    private val defaultEventName: String,
    private val deviceId: String,
    private val appVersion: String,
    private val language: String,
) {

    /**
     * Both flags are false on any failure and also after a successful sync-only call, so only an
     * empty error means success.
     */
    data class SendResult(
        val emailSent: Boolean,
        val whatsappSent: Boolean,
        val error: String,            // empty when nothing went wrong
    )

    /**
     * Write and read get 60 s each, longer than the 20 s connect limit. A call that runs past a
     * limit throws an IOException, which sendContact reports as a failure result.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Sync-only upload; no WhatsApp/email channel is requested. Returns the error, empty on success. */
    fun syncContact(contact: Contact): String =
        sendContact(contact, emptyList(), syncOnly = true).error

    /** POST the contact + images. [channels] is a subset of {"email", "whatsapp"}. */
    fun sendContact(
        contact: Contact,
        channels: List<String>,
        syncOnly: Boolean = false,
    ): SendResult {
        // The try covers both building the body (message building, image and file reads) and the
        // network call, so an exception from either becomes a failure result rather than escaping.
        return try {
            val messages = FollowUpMessages.build(contact, defaultEventName)
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                addFormDataPart("secret", sharedSecret)
                addFormDataPart("id", contact.id)
                addFormDataPart("senderName", senderName)
                // An empty list, as in sync mode, is sent as an empty string.
                addFormDataPart("channels", channels.joinToString(","))
                addFormDataPart("syncOnly", if (syncOnly) "1" else "0")
                addFormDataPart("name", contact.name)
                addFormDataPart("title", contact.title)
                addFormDataPart("company", contact.company)
                addFormDataPart("email", contact.email)
                addFormDataPart("phone", contact.phone)
                addFormDataPart("website", contact.website)
                addFormDataPart("linkedin", contact.linkedin)
                addFormDataPart("country", contact.country)
                addFormDataPart("city", contact.city)
                addFormDataPart("department", contact.department)

                // --- Exhibition / lead intelligence ---
                addFormDataPart("eventName", contact.eventName.ifBlank { defaultEventName })
                addFormDataPart("stallNumber", contact.stallNumber)
                addFormDataPart("hallName", contact.hallName)
                // Missing coordinates are sent as empty strings, so every field is always present
                // in the form.
                addFormDataPart("geoLat", contact.geoLat?.toString() ?: "")
                addFormDataPart("geoLng", contact.geoLng?.toString() ?: "")
                addFormDataPart("expoNotes", contact.notes)
                addFormDataPart("productInterest", contact.productInterest)
                addFormDataPart("followUpDate", contact.followUpDate)
                addFormDataPart("assignedTo", contact.assignedTo)
                addFormDataPart("nextAction", contact.nextAction)
                addFormDataPart("useCase", contact.useCase)
                addFormDataPart("voiceSummary", contact.voiceSummary)
                // The backend uses its own priority vocabulary, so WARM goes out as "MEDIUM" (see
                // toBackendValue).
                addFormDataPart("priority", contact.priority.toBackendValue())
                addFormDataPart("tags", contact.tags.joinToString(","))
                addFormDataPart("consentEmail", if (contact.consentEmail) "1" else "0")
                addFormDataPart("consentWhatsapp", if (contact.consentWhatsapp) "1" else "0")
                addFormDataPart("deviceId", deviceId)
                addFormDataPart("appVersion", appVersion)
                addFormDataPart("language", language)
                addFormDataPart("ocrConfidence", contact.ocrConfidence.toString())
                addFormDataPart("manuallyEdited", if (contact.manuallyEdited) "1" else "0")

                // Follow-up messages pre-formatted on the device.
                addFormDataPart("whatsappMessage", messages.whatsapp)
                addFormDataPart("emailSubject", messages.emailSubject)
                addFormDataPart("emailMessage", messages.emailHtml)
                addFormDataPart("scannedAt", contact.createdAt.toString())

                // When jpegForUpload yields null, the part is left out entirely rather than sent
                // empty. Stall photos below follow the same rule and are numbered from 1 by list
                // position, so a skipped photo leaves a gap in the numbering.
                ImageUtils.jpegForUpload(contact.photoPath)?.let { bytes ->
                    addFormDataPart(
                        "cardImage",
                        "card_${contact.id}_front.jpg",
                        bytes.toRequestBody(JPEG),
                    )
                }
                ImageUtils.jpegForUpload(contact.backPhotoPath)?.let { bytes ->
                    addFormDataPart(
                        "cardImageBack",
                        "card_${contact.id}_back.jpg",
                        bytes.toRequestBody(JPEG),
                    )
                }
                // Optional voice note, only when the file exists.
                contact.voiceNotePath.takeIf { it.isNotBlank() && File(it).exists() }?.let { path ->
                    addFormDataPart(
                        "voiceNote",
                        "visit_${contact.id}.m4a",
                        File(path).asRequestBody("audio/mp4".toMediaType()),
                    )
                }
                // Stall photos. 'stallImage' repeats.
                contact.stallPhotoPaths.forEachIndexed { i, path ->
                    ImageUtils.jpegForUpload(path)?.let { bytes ->
                        addFormDataPart(
                            "stallImage",
                            "stall_${contact.id}_${i + 1}.jpg",
                            bytes.toRequestBody(JPEG),
                        )
                    }
                }
            }.build()

            // The shared secret travels as a form field in the body, not as a header.
            val request = Request.Builder()
                .url(backendUrl)
                .post(body)
                .build()

            // use closes the response even on the early returns inside the block.
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // A body that isn't JSON gives null here instead of throwing, so the error paths
                // below can still quote the raw text.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (!resp.isSuccessful) {
                    // The backend's own message is preferred, otherwise the first 200 characters
                    // of the body. For example, a 401 reply of {"message":"bad secret"} yields
                    // "HTTP 401: bad secret".
                    val detail = json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: text.take(200)
                    return failure("HTTP ${resp.code}: $detail")
                }
                // A 2xx status alone is not enough: the reply must also parse as JSON.
                if (json == null) return failure("Backend didn't return JSON: ${text.take(200)}")

                // Sync mode checks only the top-level status and returns both flags false even
                // when it succeeds.
                if (syncOnly) {
                    val status = json.optString("status").lowercase()
                    return if (status in OK_VALUES) {
                        SendResult(false, false, "")
                    } else {
                        failure(json.optString("message").ifBlank { "Sync not confirmed by the backend" })
                    }
                }
                parseResult(json, channels)
            }
        } catch (e: IOException) {
            // Timeouts, DNS errors and refused connections all land here.
            failure(e.message ?: "Network error — check you're online and the URL is correct")
        } catch (e: Exception) {
            failure(e.message ?: "Unexpected error")
        }
    }

    /**
     * Reads per-channel results:
     *   { status, email: "sent" | {status, message}, whatsapp: "..." | {...}, message }
     * A requested channel without its own entry falls back to the top-level status.
     */
    private fun parseResult(json: JSONObject, channels: List<String>): SendResult {
        // Computed once; it is the verdict for any requested channel the reply doesn't mention.
        val top = json.optString("status").lowercase() in OK_VALUES
        val errors = mutableListOf<String>()

        fun channelOk(key: String, label: String): Boolean {
            // An unrequested channel reports false and adds no error.
            if (key !in channels) return false           // wasn't requested
            // A channel entry overrides the top level. With status "ok" and an email entry
            // {status:"failed", message:"bounce"}, emailSent is false and the error reads "Email
            // failed: bounce".
            val ok = if (json.has(key)) isOk(json.opt(key)) else top
            if (!ok) {
                // The channel's own message is tried first, then the top-level one. A bare string
                // entry has no object, so it falls through to the top level.
                val detail = json.optJSONObject(key)?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: json.optString("message").takeIf { it.isNotBlank() }
                errors += if (detail != null) "$label failed: $detail" else "$label not confirmed"
            }
            return ok
        }

        // Email is evaluated first, so its error comes before WhatsApp's in the "; "-joined
        // string.
        return SendResult(
            emailSent = channelOk(Contact.CHANNEL_EMAIL, "Email"),
            whatsappSent = channelOk(Contact.CHANNEL_WHATSAPP, "WhatsApp"),
            error = errors.joinToString("; "),
        )
    }

    /**
     * A Boolean is taken as is. Strings compare case-insensitively, so "Delivered" counts as OK. A
     * number such as 1 becomes "1", which is not in the set, so it counts as failed.
     */
    private fun isOk(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is JSONObject -> value.optString("status").lowercase() in OK_VALUES
        // JSONObject.NULL is not a Kotlin null. It takes the else branch, and its text "null"
        // counts as failed.
        null -> false
        else -> value.toString().lowercase() in OK_VALUES
    }

    /**
     * Both flags are forced false, even if a channel had succeeded before the error.
     */
    private fun failure(message: String) = SendResult(false, false, message)

    /** App-side [LeadPriority] → the single uppercase token the backend stores. */
    private fun LeadPriority.toBackendValue(): String = when (this) {
        // The when is exhaustive, so adding a LeadPriority constant breaks compilation until it is
        // mapped here.
        LeadPriority.HOT -> "HOT"
        LeadPriority.WARM -> "MEDIUM"
        LeadPriority.COLD -> "LOW"
        LeadPriority.NONE -> "NONE"
    }

    /**
     * Statuses are lowercased before lookup, so every entry in OK_VALUES must stay lowercase.
     */
    companion object {
        /** Status values that count as success. */
        private val OK_VALUES = setOf("ok", "success", "sent", "delivered", "true")
        /**
         * Shared media type for the front card, back card and stall image parts.
         */
        private val JPEG = "image/jpeg".toMediaType()
    }
}
