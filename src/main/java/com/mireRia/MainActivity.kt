package com.mireRia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.mireRia.ui.BrandSplashScreen
import com.mireRia.ui.theme.CardDropTheme
import kotlinx.coroutines.delay

/**
 * Single-Activity host. The app is a Jetpack Compose tree rooted at [CardDropApp],
 * with [CardDropTheme] wrapping it.
 *
 * [BrandSplashScreen] is shown first and then cross-fades to the app.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate() and setContent.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContent {
            CardDropTheme {
                Surface(modifier = Modifier, color = MaterialTheme.colorScheme.background) {
                    // Plain remember, so the flag resets and the splash shows again whenever the
                    // Activity is recreated.
                    var showBrandSplash by remember { mutableStateOf(true) }
                    LaunchedEffect(Unit) {
                        // Keyed on Unit, this runs once per entry into composition and holds the
                        // splash for 1100 ms before flipping the flag.
                        delay(1100)
                        showBrandSplash = false
                    }
                    // Keyed on the boolean, so CardDropApp is composed only once the delay has
                    // finished, fading in as the splash fades out.
                    Crossfade(targetState = showBrandSplash, label = "splash") { splash ->
                        if (splash) {
                            BrandSplashScreen()
                        } else {
                            CardDropApp()
                        }
                    }
                }
            }
        }
    }
}
