// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (text-recognition). Recognition
// is done by Debian's tesseract-ocr (`tesseract <png> stdout tsv`, from PATH) on a background
// thread; blocks, lines and boxes are read from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Recognises text in images. */
class TextRecognizer internal constructor(private val language: String) {

    /** Starts recognising [image]; the task completes (on the main looper) with the text. */
    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        // The image is written now, so the caller may reuse the bitmap once this returns.
        val png = try {
            writePng(image)
        } catch (e: Exception) {
            task.setException(e)
            return task
        }
        worker.execute {
            try {
                task.setResult(parseTsv(runTesseract(png)))
            } catch (e: Exception) {
                task.setException(e)
            } finally {
                png.delete()
            }
        }
        return task
    }

    private fun writePng(image: InputImage): File {
        var bitmap = image.bitmap
        if (image.rotationDegrees != 0) {
            val m = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }
        val file = File.createTempFile("ocr", ".png")
        val ok = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (!ok) {
            file.delete()
            throw IOException("Couldn't encode the image for text recognition")
        }
        return file
    }

    private fun runTesseract(png: File): String {
        val process = ProcessBuilder("tesseract", png.absolutePath, "stdout", "-l", language, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
            .start()
        val out = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IOException("Text recognition timed out")
        }
        if (process.exitValue() != 0) throw IOException("tesseract failed (exit ${process.exitValue()})")
        return out
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor { r ->
            Thread(r, "text-recognition").apply { isDaemon = true }
        }

        /**
         * Builds the text from tesseract's TSV: rows of level 2 start a block, rows of level 4 a
         * line (with its box), rows of level 5 are words (kept when conf >= 0 and not blank).
         * Lines without words and blocks without lines are dropped.
         */
        fun parseTsv(tsv: String): Text {
            class LineAcc(val box: Rect, val words: MutableList<String> = mutableListOf())
            val blocks = mutableListOf<MutableList<LineAcc>>()
            tsv.lineSequence().drop(1).forEach { row ->
                val c = row.split('\t')
                if (c.size < 11) return@forEach
                val level = c[0].toIntOrNull() ?: return@forEach
                val left = c[6].toInt(); val top = c[7].toInt()
                val width = c[8].toInt(); val height = c[9].toInt()
                when (level) {
                    2 -> blocks += mutableListOf<LineAcc>()
                    4 -> blocks.lastOrNull()?.add(LineAcc(Rect(left, top, left + width, top + height)))
                    5 -> {
                        val word = c.getOrNull(11)?.trim().orEmpty()
                        val conf = c[10].toFloatOrNull() ?: -1f
                        if (conf >= 0f && word.isNotEmpty()) blocks.lastOrNull()?.lastOrNull()?.words?.add(word)
                    }
                }
            }
            val textBlocks = blocks
                .map { lines -> lines.filter { it.words.isNotEmpty() }.map { Text.Line(it.words.joinToString(" "), it.box) } }
                .filter { it.isNotEmpty() }
                .map { Text.TextBlock(it) }
            return Text(textBlocks.joinToString("\n") { b -> b.lines.joinToString("\n") { it.text } }, textBlocks)
        }
    }
}
