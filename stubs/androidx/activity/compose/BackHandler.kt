// Stand-in for androidx.activity.compose.BackHandler (activity-compose): registers a back callback
// with the ComponentActivity stand-in found from LocalContext.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * While in the composition, handles the activity's back action with [onBack] as long as
 * [enabled]; a handler composed later takes precedence over earlier ones.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { ComponentActivity.BackCallback({ currentEnabled }, { currentOnBack() }) }
    val activity = LocalContext.current.findComponentActivity()
    DisposableEffect(activity) {
        activity?.addBackCallback(callback)
        onDispose { activity?.removeBackCallback(callback) }
    }
}

/** The [ComponentActivity] this context is or wraps, if any. */
internal fun Context.findComponentActivity(): ComponentActivity? {
    var context: Context? = this
    while (context != null) {
        if (context is ComponentActivity) return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}
