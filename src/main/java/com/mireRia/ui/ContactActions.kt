package com.mireRia.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.mireRia.messaging.FollowUpMessages
import com.mireRia.model.Contact

/**
 * Opens the outside apps from a saved contact: `tel:` intent for call,
 * `wa.me/<digits>?text=<message>` for WhatsApp, `mailto:` with subject/body
 * extras for email. The WhatsApp number is normalised to digits only before
 * interpolation. Each intent is guarded: a missing app surfaces a toast,
 * never a crash.
 */
object ContactActions {
    /** Dial the contact's number. No-op when phone is blank. */
    fun call(context: Context, contact: Contact) {
        // Trimming makes a whitespace-only number count as blank. The encoding below escapes
        // characters that are special in a URI.
        val phone = contact.phone.trim()
        if (phone.isBlank()) return
        start(
            context,
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(phone)}")),
            "No dialler app found",
        )
    }

    /** Open a WhatsApp chat with the contact's number pre-filled with the
     *  default follow-up message. No-op when phone has no digits. */
    fun whatsApp(context: Context, contact: Contact, defaultEventName: String) {
        // Keeps digits only, so "+1 (555) 010-2000" becomes "15550102000". The plus sign and
        // separators are dropped.
        val digits = contact.phone.filter { it.isDigit() }
        // The string holds only digits, so this is true only when it is empty.
        if (digits.isBlank()) return
        // The message is encoded so spaces, '&' and '#' cannot break or cut the query string.
        val text = Uri.encode(FollowUpMessages.build(contact, defaultEventName).whatsapp)
        start(
            context,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits?text=$text")),
            "Couldn't open WhatsApp",
        )
    }

    /** Open an email composer for the contact with subject + body pre-filled.
     *  No-op when email is blank. */
    fun email(context: Context, contact: Contact, defaultEventName: String) {
        val address = contact.email.trim()
        if (address.isBlank()) return
        val message = FollowUpMessages.build(contact, defaultEventName)
        // SENDTO with mailto targets email apps. Encoding stops '?' or '&' in the address from
        // adding extra query fields.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(address)}")).apply {
            putExtra(Intent.EXTRA_SUBJECT, message.emailSubject)
            putExtra(Intent.EXTRA_TEXT, message.emailText)
        }
        start(context, intent, "No email app found")
    }

    /**
     * Only ActivityNotFoundException is caught. Any other exception from startActivity propagates
     * to the caller.
     */
    private fun start(context: Context, intent: Intent, failureToast: String) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, failureToast, Toast.LENGTH_SHORT).show()
        }
    }
}
