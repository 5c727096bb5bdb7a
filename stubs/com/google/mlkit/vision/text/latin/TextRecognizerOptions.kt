// Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions
// (text-recognition): the Latin-script recogniser, which the stand-in runs as tesseract's English.
package com.google.mlkit.vision.text.latin

/** Options of the Latin-script text recogniser; [language] is the tesseract language used. */
class TextRecognizerOptions private constructor(internal val language: String) {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions("eng")
    }
}
