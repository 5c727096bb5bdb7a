package com.mireRia.ui.theme

import androidx.compose.ui.graphics.Color

/** The theme's extended (non-Material) color roles. */
data class ExtendedColors(
    val brand: Tone,
    val navy: Tone,
    val review: Tone,
    val pending: Tone,
    val sent: Tone,
    val failed: Tone,
    val ai: Tone,
    val neutral: Tone,
    val hot: Tone,
    val warm: Tone,
    val cold: Tone,
    val topBar: Color,
    val headerGradient: List<Color>,
    val avatarPalette: List<Color>
)
