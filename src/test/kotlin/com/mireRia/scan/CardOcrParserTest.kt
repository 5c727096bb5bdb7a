package com.mireRia.scan

import android.graphics.Rect
import com.google.mlkit.vision.text.Text
import com.mireRia.ocr.CardOcrParser
import org.junit.Assert.assertEquals
import org.junit.Test

class CardOcrParserTest {
    /** Recognised text of one block: each line with its text height in pixels. */
    private fun text(vararg lines: Pair<String, Int>) = Text(
        lines.joinToString("\n") { it.first },
        listOf(Text.TextBlock(lines.map { (line, height) -> Text.Line(line, Rect(0, 100, 400, 100 + height)) })),
    )

    private fun fields(t: Text) = CardOcrParser.parse(t).run { listOf(name, title, company, email, phone, website) }

    @Test
    fun fieldsComeFromSizesHintsAndPatterns() {
        // the tallest line is the name (a blank one doesn't count), the next the title; the email's
        // domain is not the website; 14 and 8 digit numbers are not phones; a hint names the company
        assertEquals(
            listOf("Priya Sharma", "Sales Director", "Acme Technologies Pvt Ltd", "priya@acme.com", "+91 98765 43210", "www.acme.in"),
            fields(text(
                "Sales Director" to 46, "   " to 90, "Priya Sharma" to 64, "priya@acme.com" to 30,
                "GST 27123456789012" to 20, "Tel 1234-5678" to 20, "+91 98765 43210" to 30,
                "Acme Technologies Pvt Ltd" to 30, "www.acme.in" to 30,
            )),
        )
        // without a hint the third largest line is the company; without an email nothing is dropped
        assertEquals(
            listOf("Daniel Weber", "Head of Purchasing", "Weber Handel", "", "", "webersys.de"),
            fields(text("Daniel Weber" to 64, "Head of Purchasing" to 46, "webersys.de" to 30, "Weber Handel" to 30)),
        )
        // the company is never the title too
        assertEquals(
            listOf("Jo Bloggs", "", "Bloggs Consulting", "", "", ""),
            fields(text("Jo Bloggs" to 60, "Bloggs Consulting" to 40, "Director" to 30)),
        )
    }
}
