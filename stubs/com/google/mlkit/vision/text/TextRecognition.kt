// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (text-recognition), which no
// reachable registry serves. The recogniser hands the work to Debian's tesseract-ocr.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/** Entry point of text recognition. */
object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer(options.language)
}
