package com.mireRia.model

import java.util.UUID
import org.json.JSONObject

/**
 * A single business card / lead captured at an event.
 *
 * A contact only counts as ready to send once [reviewed] is true.
 */
data class Contact(
    val id: String = UUID.randomUUID().toString(),

    // --- Card fields ---
    val name: String = "",
    val company: String = "",
    val title: String = "",
    val email: String = "",
    val phone: String = "",
    val website: String = "",
    val linkedin: String = "",
    val department: String = "",
    val notes: String = "",

    // --- Capture / booth context ---
    val eventName: String = "",
    val stallNumber: String = "",
    val hallName: String = "",
    val city: String = "",
    val country: String = "",
    val geoLat: Double? = null,
    val geoLng: Double? = null,

    // --- Lead qualification ---
    val productInterest: String = "",
    val followUpDate: String = "",
    val assignedTo: String = "",
    val nextAction: String = "",

    // --- Voice note ---
    val voiceNotePath: String = "",
    val voiceNoteDurationMs: Long = 0L,
    val voiceSummary: String = "",

    val useCase: String = "",

    // --- Follow-up consent ---
    val consentEmail: Boolean = true,
    val consentWhatsapp: Boolean = true,

    // --- OCR quality & manual-override flag ---
    val ocrConfidence: Int = 0,
    val manuallyEdited: Boolean = false,
    val priority: LeadPriority = LeadPriority.NONE,

    val rawOcrText: String = "",
    val photoPath: String = "",
    val backPhotoPath: String = "",
    val stallPhotoPaths: List<String> = emptyList(),
    val tags: List<String> = emptyList(),

    // --- Processing state ---
    val ocrStatus: OcrStatus = OcrStatus.DONE,
    val reviewed: Boolean = false,
    val aiStatus: AiStatus = AiStatus.NONE,
    val aiSummary: String = "",

    // --- Delivery ---
    val status: SendStatus = SendStatus.PENDING,
    val lastError: String = "",

    // --- Per-channel completion ---
    val emailSent: Boolean = false,
    val whatsappSent: Boolean = false,

    // --- Timestamps ---
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long = 0L,
    val sentAt: Long = 0L
) {
    // Whitespace-only values count as absent.
    val hasEmail: Boolean get() = email.isNotBlank()
    val hasPhone: Boolean get() = phone.isNotBlank()

    /** Channels that still need a send. Already-sent channels are skipped. */
    fun pendingChannels(): List<String> = buildList {
        // A channel is pending only when it has an address, its consent and has not been sent yet.
        if (hasEmail && consentEmail && !emailSent) add(CHANNEL_EMAIL)
        if (hasPhone && consentWhatsapp && !whatsappSent) add(CHANNEL_WHATSAPP)
    }

    fun matches(query: String): Boolean {
        val needle = query.trim().lowercase()
        val terms = needle.split(Regex("\\s+")).filter { it.isNotBlank() }
        // A blank or whitespace-only query matches every contact.
        if (terms.isEmpty()) return true
        val haystack = listOf(
            name, title, company, email, phone, website, linkedin, department, notes,
            eventName, stallNumber, hallName, city, country, productInterest,
            assignedTo, nextAction, useCase, voiceSummary
        ).plus(tags).joinToString(" ").lowercase()
        val phoneDigits = phone.filter(Char::isDigit)
        // Every term must match, but each term can match any field on its own, in any order.
        return terms.all { term ->
            val digits = term.filter(Char::isDigit)
            // A term made only of digits, at least 3 long, also matches the phone with its
            // formatting stripped. For example, "4155" matches phone "+1 (415) 555-0100" because
            // the digits are "14155550100". Shorter or mixed terms match only as text.
            haystack.contains(term) ||
                (digits.length >= 3 && digits.length == term.length && phoneDigits.contains(digits))
        }
    }

    /** Names of the required fields that are still blank. */
    fun missingRequired(): List<String> = buildList {
        // Email and phone are both required here, even though pendingChannels works with either
        // one alone.
        if (company.isBlank()) add("company")
        if (email.isBlank()) add("email")
        if (phone.isBlank()) add("phone")
    }

    /**
     * A card is sendable only when it was reviewed, the required fields are present,
     * OCR and AI checks are not running, it is pending or failed, and a channel is
     * still left to send on.
     */
    fun isReadyToSend(): Boolean {
        return reviewed &&
            missingRequired().isEmpty() &&
            ocrStatus != OcrStatus.PROCESSING &&
            aiStatus != AiStatus.CHECKING &&
            (status == SendStatus.PENDING || status == SendStatus.FAILED) &&
            pendingChannels().isNotEmpty()
    }

    companion object {
        const val CHANNEL_EMAIL = "email"
        const val CHANNEL_WHATSAPP = "whatsapp"

        /** Map a contact stored in the legacy JSON format. */
        fun fromLegacyJson(json: JSONObject): Contact {
            // An unknown or missing status falls back to PENDING instead of throwing from valueOf.
            val legacyStatus = runCatching {
                SendStatus.valueOf(json.optString("status", SendStatus.PENDING.name))
            }.getOrDefault(SendStatus.PENDING)
            // A legacy SENT row marks only email as done, so whatsappSent stays false. The SENT
            // status still keeps the row out of isReadyToSend.
            val delivered = legacyStatus == SendStatus.SENT
            return Contact(
                id = json.optString("id", UUID.randomUUID().toString()),
                name = json.optString("name", ""),
                company = json.optString("company", ""),
                title = json.optString("title", ""),
                email = json.optString("email", ""),
                phone = json.optString("phone", ""),
                website = json.optString("website", ""),
                notes = json.optString("notes", ""),
                rawOcrText = json.optString("rawOcrText", ""),
                photoPath = json.optString("photoPath", ""),
                lastError = json.optString("lastError", ""),
                // Legacy rows count as reviewed.
                reviewed = true,
                emailSent = delivered,
                status = legacyStatus
            )
        }
    }
}
