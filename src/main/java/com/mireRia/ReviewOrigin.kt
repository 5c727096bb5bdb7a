package com.mireRia

/**
 * [ReviewOrigin] records where a review screen was opened from.
 */
enum class ReviewOrigin { MAIN, SCANNER, DETAIL }
