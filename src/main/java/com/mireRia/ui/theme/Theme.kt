package com.mireRia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/**
 * Warm accents outside the teal/navy palette, used only by the floating scan button's gradient so
 * it stands out from the navigation bar.
 */
object Brand {
    val Coral = Color(0xFFFF6F61)
    val AmberSoft = Color(0xFFFFB25B)
    val CoralDeep = Color(0xFFE0483E)
}

/**
 * Primary is the teal of the logo (buttons, switches, focused fields); secondary is the navy of
 * the header (the send-all button, search icons).
 */
private val LightColors = lightColorScheme(
    primary = BrandTealDark,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCCF7F2),
    onPrimaryContainer = Color(0xFF00574F),
    secondary = BrandNavy,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE4E8F2),
    onSecondaryContainer = BrandNavyDark,
    background = Color(0xFFF4F6FA),
    onBackground = Color(0xFF1B2233),
    surface = Color.White,
    onSurface = Color(0xFF1B2233),
    surfaceVariant = Color(0xFFEEF1F6),
    onSurfaceVariant = Color(0xFF5B6478),
    outline = Color(0xFFB4BCCB),
    outlineVariant = Color(0xFFDDE2EA),
)

/** The dark set lightens secondary so the navy roles stay readable on dark surfaces. */
private val DarkColors = darkColorScheme(
    primary = BrandTeal,
    onPrimary = OnBrandTeal,
    primaryContainer = Color(0xFF003D37),
    onPrimaryContainer = Color(0xFF7FF0E4),
    secondary = Color(0xFFC3CAE0),
    onSecondary = BrandNavyDark,
    secondaryContainer = Color(0xFF262D42),
    onSecondaryContainer = Color(0xFFC3CAE0),
    background = Color(0xFF11141C),
    onBackground = Color(0xFFE3E7F0),
    surface = Color(0xFF1A1E2A),
    onSurface = Color(0xFFE3E7F0),
    surfaceVariant = Color(0xFF232838),
    onSurfaceVariant = Color(0xFFAEB6C8),
    outline = Color(0xFF5A6378),
    outlineVariant = Color(0xFF343B4E),
)

/**
 * The app's theme: Material 3 colours from the brand palette plus the extended roles read through
 * [AppTheme.colors], both following the system's dark setting unless [darkTheme] is given.
 */
@Composable
fun CardDropTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalExtendedColors provides if (darkTheme) DarkExtendedColors else LightExtendedColors,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            content = content,
        )
    }
}
