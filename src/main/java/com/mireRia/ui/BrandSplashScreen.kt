/*
 * Shows a full-screen launch view in which a logo, the app name, a tagline, a progress bar and a
 * bottom caption fade in over a diagonal navy-to-teal gradient. The `visible` flag starts false,
 * and an effect sets it true once the composable enters composition. Two animated floats follow
 * that flag: a scale for the logo and one fade alpha that every element shares. As a result, the
 * first frame is drawn with the start values and the following frames move toward full size and
 * full opacity.
 */
package com.mireRia.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireRia.R
import com.mireRia.ui.theme.BrandNavy
import com.mireRia.ui.theme.BrandTeal
import com.mireRia.ui.theme.BrandTealDark

/**
 * Self-drawn launch screen: the logo, name and tagline fade and scale in
 * over a navy-to-teal gradient.
 */
@Composable
fun BrandSplashScreen() {
    // It starts false so the first frame uses the start values. If it began true,
    // `animateFloatAsState` would open at its target and nothing would animate.
    var visible by remember { mutableStateOf(false) }
    // The `Unit` key makes this effect run once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { visible = true }

    // The scale goes from 0.85 to 1 over 600 ms. For example, the 132 dp logo first draws about
    // 112 dp wide (132 × 0.85). Scaling changes only the drawing, not the layout size.
    val logoScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.85f,
        animationSpec = tween(600),
        label = "logoScale",
    )
    // The alpha goes from 0 to 1 over 500 ms, so it finishes 100 ms before the scale does.
    val logoFade by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(500),
        label = "logoFade",
    )

    // Without explicit offsets, the gradient spans the whole box diagonally.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(listOf(BrandNavy, BrandTealDark)),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null `contentDescription` treats the logo as decorative for accessibility
            // services.
            Image(
                painter = painterResource(R.drawable.ic_splash_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(132.dp)
                    .scale(logoScale)
                    .alpha(logoFade),
            )
            Text(
                text = stringResource(R.string.app_name),
                color = Color.White,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.alpha(logoFade),
            )
            Text(
                text = stringResource(R.string.app_tagline),
                color = BrandTeal,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .alpha(logoFade),
            )
        }
        // This column is aligned separately, to the bottom of the box, so it stays 48 dp above the
        // bottom edge whatever size the centred column has.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No progress value is passed, so the bar runs indeterminately.
            LinearProgressIndicator(
                modifier = Modifier
                    .width(120.dp)
                    .height(3.dp)
                    .alpha(logoFade),
                color = BrandTeal,
                trackColor = Color.White.copy(alpha = 0.2f),
            )
            // The text colour is already 60% white, and the fade multiplies that further, so this
            // text peaks dimmer than the rest.
            Text(
                text = "by Northwind Labs",
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .alpha(logoFade),
            )
        }
    }
}
