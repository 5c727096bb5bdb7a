// Stand-in for androidx.activity.compose.setContent (activity-compose): keeps the content on the
// ComponentActivity stand-in, which the host or a test renders.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/** Sets the activity's Compose content; it is shown with `ComponentActivity.Content()`. */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = content
}
