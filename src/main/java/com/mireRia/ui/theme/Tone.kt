package com.mireRia.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One colour role as three shades: [container] fills a surface (banner, pill, badge), [content]
 * is the text and icons drawn on it, and [accent] is the strong shade for bars, dots and borders.
 */
data class Tone(val container: Color, val content: Color, val accent: Color)
