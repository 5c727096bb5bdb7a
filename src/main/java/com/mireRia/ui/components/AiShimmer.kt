/*
 * Draws two Compose indicators of AI activity: a modifier that sweeps a translucent diagonal
 * gradient across its host, and a composable that shows a pulsing, rocking sparkle icon beside a
 * text label. Both take colors from AppTheme and drive their motion with infinite transitions, so
 * they keep animating for as long as they stay in composition. The modifier hands back its
 * receiver when inactive, so no transition or draw work exists until it is switched on.
 */
package com.mireRia.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mireRia.ui.theme.AppTheme

/**
 * A diagonal light sweep drawn over the composable's own bounds, on top of its content.
 *
 * @param active when false the modifier is returned unchanged, so call sites can leave it in place
 * and just flip the flag when generation starts/stops.
 * @param cornerRadius corner radius of the swept rectangle; pass the host's radius when it has
 * rounded corners so the sweep stays inside them.
 */
fun Modifier.aiShimmer(active: Boolean, cornerRadius: Dp = 0.dp): Modifier {
    // When inactive, no composed element is added, so no transition is created and nothing extra
    // is drawn.
    if (!active) return this
    // composed lets this plain Modifier extension use remembered animation state and read the
    // theme's composition locals.
    return composed {
        val accent = AppTheme.colors.brand.accent
        val transition = rememberInfiniteTransition(label = "aiShimmer")
        // Runs linearly from 0 to 1 every 1400 ms and then restarts, because infiniteRepeatable
        // restarts by default.
        val progress by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)),
            label = "aiShimmerSweep",
        )
        // The content is drawn first so that the sweep paints over it rather than under it.
        drawWithContent {
            drawContent()

            // Example for a width of 200: the band is 100, the travel is 400, and start moves from
            // -100 to 300. The gradient spans start ± band, so it begins entirely left of the
            // bounds (-200..0) and ends entirely right of them (200..400). This keeps the wrap
            // back to 0 from showing a jump. Outside the gradient span, the clamped end colors are
            // Transparent.
            val bandWidth = size.width * 0.5f
            val travel = size.width + 2 * bandWidth
            val start = -bandWidth + travel * progress

            // The gradient ends at the bottom edge at x + 2·band, which tilts the sweep
            // diagonally. The rounded rectangle covers the full bounds.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        accent.copy(alpha = 0.16f),
                        Color.White.copy(alpha = 0.45f),
                        accent.copy(alpha = 0.16f),
                        Color.Transparent,
                    ),
                    start = Offset(start - bandWidth, 0f),
                    end = Offset(start + bandWidth, size.height),
                ),
                cornerRadius = CornerRadius(cornerRadius.toPx()),
            )
        }
    }
}

/** Pulsing, rocking sparkle icon followed by a label — the AI-is-thinking indicator. */
@Composable
fun AiAnalyzingLabel(text: String, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "aiLabel")

    // Alpha eases between 0.45 and 1, taking 700 ms in each direction.
    val blinkAlpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(700),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "aiLabelPulse",
    )

    // Rotation swings between -12 and 12 degrees, taking 900 ms in each direction. Because this
    // period differs from the pulse, the two motions drift in and out of phase.
    val turnAngle by transition.animateFloat(
        initialValue = -12f,
        targetValue = 12f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "aiLabelTurn",
    )

    val ai = AppTheme.colors.ai
    Row(
        modifier = modifier, horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null contentDescription, accessibility services announce only the adjacent text.
        Icon(
            imageVector = Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier
                .size(18.dp)
                .alpha(blinkAlpha)
                .rotate(turnAngle),
            tint = ai.content,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = ai.content,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
