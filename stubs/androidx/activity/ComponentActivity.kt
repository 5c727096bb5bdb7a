// Stand-in for androidx.activity.ComponentActivity (androidx.activity): an Activity whose Compose
// content (set by androidx.activity.compose.setContent) is kept for the host or a test to render,
// with the back callbacks that androidx.activity.compose.BackHandler registers.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * An [Activity] with Compose content. Android would show [content] in the activity's window;
 * here the host (com.mireRia.host.HostLauncher) or a test renders it with [Content].
 */
open class ComponentActivity : Activity() {

    /** The content set by `setContent`, null until then. */
    var content: (@Composable () -> Unit)? by mutableStateOf(null)

    private val backCallbacks = mutableListOf<BackCallback>()

    /** Renders [content] with [LocalContext] = this activity. */
    @Composable
    fun Content() {
        val current = content ?: return
        CompositionLocalProvider(LocalContext provides this) { current() }
    }

    /**
     * The system back action: the most recently registered enabled [BackCallback] handles it;
     * without one the activity handles it as Android does (it finishes).
     */
    @Deprecated("Deprecated in Android; kept because the back action arrives here")
    override fun onBackPressed() {
        val callback = synchronized(backCallbacks) { backCallbacks.lastOrNull { it.isEnabled() } }
        if (callback != null) {
            callback.onBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    internal fun addBackCallback(callback: BackCallback) {
        synchronized(backCallbacks) { backCallbacks += callback }
    }

    internal fun removeBackCallback(callback: BackCallback) {
        synchronized(backCallbacks) { backCallbacks -= callback }
    }

    /** One back handler: [onBack] runs on back while [isEnabled] is true. */
    internal class BackCallback(val isEnabled: () -> Boolean, val onBack: () -> Unit)
}
