// Stand-in for ML Kit's com.google.mlkit.vision.text.Text (text-recognition): the recognised text
// as blocks of lines, each line with its box in image pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

/** Recognised text: [text] is every line of every block, joined by newlines. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    /** A block of lines. */
    class TextBlock(val lines: List<Line>)

    /** One line of text and its bounding box in the image. */
    class Line(val text: String, val boundingBox: Rect?)
}
