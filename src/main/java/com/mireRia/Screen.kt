package com.mireRia

/**
 * Top-level navigation destinations.
 *
 * - [Review] carries [contactId] and [origin].
 * - [Scanner] carries an optional [frontPath].
 * - [Detail] carries only [contactId].
 */
sealed class Screen {
    object Main : Screen()
    /**
     * Null means the scanner opens with no front image already captured.
     */
    data class Scanner(val frontPath: String? = null) : Screen()
    /**
     * Callers that omit origin are treated as opened from Main.
     */
    data class Review(val contactId: String, val origin: ReviewOrigin = ReviewOrigin.MAIN) : Screen()
    data class Detail(val contactId: String) : Screen()
}
