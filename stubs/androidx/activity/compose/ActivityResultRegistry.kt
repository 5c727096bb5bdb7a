// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult (activity-compose): the
// launcher asks the contract's stand-in for the other side and delivers its answer on the main
// thread, after the current work, as Android delivers results.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** A launcher for [contract] whose answers go to the latest [onResult]. */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val context = LocalContext.current
    val currentContract by rememberUpdatedState(contract)
    val currentOnResult by rememberUpdatedState(onResult)
    return remember(context) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                Handler(Looper.getMainLooper()).post {
                    currentOnResult(currentContract.answer(context, input))
                }
            }
        }
    }
}
