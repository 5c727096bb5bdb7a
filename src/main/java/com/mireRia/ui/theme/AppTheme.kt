package com.mireRia.ui.theme

import androidx.compose.runtime.Composable

/**
 * Single access point for the theme's extended (non-Material) color roles from anywhere in the
 * composition tree. Use `AppTheme.colors` instead of reading the CompositionLocal directly.
 */
object AppTheme {
    /**
     * Composable getter, so it can only be read during composition.
     */
    val colors: ExtendedColors
        @Composable get() = LocalExtendedColors.current
}
