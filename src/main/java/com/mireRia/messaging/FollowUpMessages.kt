package com.mireRia.messaging

import com.mireRia.model.Contact

/**
 * The follow-up message for a card, as WhatsApp text and as an email (subject, HTML and plain
 * text). It greets the contact by first name and names the event: the card's own, else
 * [build]'s default; without either it leaves the event out.
 */
object FollowUpMessages {

    data class Messages(
        val whatsapp: String,
        val emailSubject: String,
        val emailHtml: String,
        val emailText: String,
    )

    fun build(contact: Contact, defaultEventName: String): Messages {
        val firstName = contact.name.trim().split(Regex("\\s+")).first()
        val event = contact.eventName.trim().ifEmpty { defaultEventName.trim() }
        val greeting = if (firstName.isEmpty()) "Hello" else "Hi $firstName"
        val met = if (event.isEmpty()) "It was great meeting you" else "It was great meeting you at $event"
        val body = "$met. Thank you for your time - we will follow up soon with more details."
        val subject = if (event.isEmpty()) "Great meeting you" else "Great meeting you at $event"
        return Messages(
            whatsapp = "$greeting, ${met.replaceFirstChar { it.lowercase() }}! " +
                "Thank you for your time - we will follow up soon with more details.",
            emailSubject = subject,
            emailHtml = "<p>${html(greeting)},</p><p>${html(body)}</p><p>Best regards</p>",
            emailText = "$greeting,\n\n$body\n\nBest regards",
        )
    }

    /** Escapes the characters that are special in HTML text, so card values show as written. */
    private fun html(text: String): String = buildString {
        for (c in text) {
            when (c) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }
}
