/*
 * Turns a photo of a business card into a Contact using ML Kit's Latin text recognizer. recognize
 * wraps the recognizer's callback task as a suspend call, and its Text result goes to parse. parse
 * takes the email from the raw text, then the phone and website from the remaining lines, drops
 * lines holding them, and ranks the rest by bounding-box height to guess name, role and company.
 * The only shared state is the lazily created recognizer.
 */
package com.mireRia.ocr

import android.graphics.Bitmap
import com.mireRia.model.Contact
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.Locale
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object CardOcrParser {
    /**
     * Built on first use and reused for every later recognize call.
     */
    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    suspend fun recognize(bitmap: Bitmap): Text = suspendCancellableCoroutine { continuation ->
        val image = InputImage.fromBitmap(bitmap, 0)

        recognizer.process(image)
            .addOnSuccessListener { result ->
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            }
            .addOnFailureListener { error ->
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
            }
    }

    fun parse(text: Text): Contact {
        val raw = text.text
        val lines = mutableListOf<Line>()

        text.textBlocks.forEach { block ->
            block.lines.forEach { line ->
                val content = line.text.trim()
                if (content.isEmpty()) return@forEach

                // Lines without a bounding box get height 0 and so rank last.
                val height = line.boundingBox?.let { it.bottom - it.top } ?: 0
                lines += Line(content = content, height = height)
            }
        }

        val email = EMAIL_REGEX.find(raw)?.value?.trim().orEmpty()

        // Removing the email line first keeps its dots and digits from being taken as a website or
        // phone.
        val remainingAfterEmail = lines.filterNot { line ->
            email.isNotEmpty() && line.content.contains(email)
        }

        // A plausible phone number has 9 to 13 digits
        val phone = remainingAfterEmail
            .flatMap { line -> PHONE_CANDIDATE_REGEX.findAll(line.content).map { it.value.trim() }.toList() }
            .firstOrNull { it.count(Char::isDigit) in 9..13 }
            .orEmpty()

        // Trailing punctuation is trimmed before the dot check, so "example.com." yields
        // "example.com".
        val website = remainingAfterEmail
            .flatMap { line -> WEBSITE_CANDIDATE_REGEX.findAll(line.content).map { it.value }.toList() }
            .map { value -> value.trim().trimEnd('.', ',', ';') }
            .firstOrNull { it.contains('.') }
            .orEmpty()

        // Lines holding any found field are excluded so they cannot become the name.
        val contentLines = remainingAfterEmail.filterNot { line ->
            (email.isNotEmpty() && line.content.contains(email)) ||
                (phone.isNotEmpty() && line.content.contains(phone)) ||
                (website.isNotEmpty() && line.content.contains(website))
        }

        // The stable sort keeps reading order among lines of equal height.
        val byLargestText = contentLines.sortedByDescending { it.height }
        val name = byLargestText.getOrNull(0)?.content.orEmpty()

        // Takes the first line after the name that contains a hint, e.g. "Acme Solutions";
        // otherwise it falls back to the third-tallest line.
        val company = byLargestText
            .drop(1) // the name line is never the company
            .firstOrNull { line ->
                val normalized = line.content.lowercase(Locale.ROOT)
                COMPANY_HINTS.any { normalized.contains(it) }
            }
            ?.content
            ?: byLargestText.getOrNull(2)?.content.orEmpty()

        // The second-tallest line becomes the role unless it was already chosen as the company.
        val role = byLargestText
            .getOrNull(1)
            ?.content
            ?.takeIf { it.isNotBlank() && it != company }
            .orEmpty()

        return Contact(
            name = name,
            company = company,
            title = role,
            email = email,
            phone = phone,
            website = website,
            rawOcrText = raw
        )
    }

    private data class Line(
        val content: String,
        val height: Int
    )

    private val EMAIL_REGEX = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    /**
     * Requires a leading digit, seven or more separators or digits, and a final digit, so
     * candidates are at least nine characters long.
     */
    private val PHONE_CANDIDATE_REGEX = Regex("[+(]?[0-9][0-9\\s().-]{7,}[0-9]")
    private val WEBSITE_CANDIDATE_REGEX = Regex(
        "(https?://)?(www\\.)?[A-Za-z0-9-]{2,}(\\.[A-Za-z0-9-]{2,}){1,3}(/[\\w./-]*)?"
    )

    /**
     * Matched as substrings of the lowercased line, so "inc" also matches inside longer words.
     */
    private val COMPANY_HINTS = listOf(
        "pvt", "ltd", "llp", "inc", "llc", "technolog", "solutions", "systems",
        "enterprises", "industries", "group", "consulting", "labs", "software", "corp", "company"
    )
}
