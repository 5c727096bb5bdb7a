// Stand-in for Jetpack Compose Android's androidx.compose.ui.platform.LocalContext, which Compose
// Multiplatform desktop lacks: ComponentActivity.Content() provides the activity.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** The Android [Context] of the composition: the activity showing it. */
val LocalContext = staticCompositionLocalOf<Context> {
    error("CompositionLocal LocalContext not present: render through ComponentActivity.Content()")
}
