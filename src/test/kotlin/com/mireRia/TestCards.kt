package com.mireRia

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A business card's lines: name, title, company, email, phone, website. */
val PRIYA_CARD = listOf(
    "Priya Sharma", "Sales Director", "Acme Technologies Pvt Ltd",
    "priya.sharma@acme.com", "+91 98765 43210", "www.acme.com",
)

/** The back of [PRIYA_CARD]. */
val PRIYA_BACK = listOf("Back side", "Offices in Mumbai", "Pune and Delhi", "info@acme.com")

/**
 * Writes one camera photo per card into [dir] (01-photo.jpg, 02-photo.jpg, ...): 1080x1920, a dark
 * table and a white 640x1120 card where the scanner's frame sits, its lines in black (the name
 * largest, then the title). Returns [dir], ready for the `mireria.camera.images` property.
 */
fun cardPhotos(dir: File, vararg cards: List<String>): File {
    dir.mkdirs()
    cards.forEachIndexed { index, lines ->
        val photo = BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB)
        val g = photo.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(60, 55, 50)
        g.fillRect(0, 0, 1080, 1920)
        g.color = Color.WHITE
        g.fillRect(220, 246, 640, 1120)
        g.color = Color.BLACK
        var y = 246 + 220
        lines.forEachIndexed { i, line ->
            g.font = Font(Font.SANS_SERIF, if (i == 0) Font.BOLD else Font.PLAIN, if (i == 0) 64 else if (i == 1) 46 else 30)
            g.drawString(line, 260, y)
            y += if (i == 0) 130 else 110
        }
        g.dispose()
        ImageIO.write(photo, "jpg", File(dir, "%02d-photo.jpg".format(index + 1)))
    }
    return dir
}
