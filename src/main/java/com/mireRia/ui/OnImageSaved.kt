package com.mireRia.ui

import androidx.compose.runtime.MutableState
import com.mireRia.util.CardFrame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Crops off the main thread, then hands the path up or shows an error. */
internal suspend fun onImageSaved(
    raw: File, dest: File, frame: CardFrame, viewWidth: Int, viewHeight: Int,
    capturing: MutableState<Boolean>, error: MutableState<String?>,
    onCaptured: (String) -> Unit,
) {
    // File read and write happen on IO. The state updates below run after the crop returns.
    val ok = withContext(Dispatchers.IO) {
        cropAndDiscard(raw, dest, frame, viewWidth, viewHeight)
    }
    // Cleared on both success and failure so capture is never left stuck in progress.
    capturing.value = false
    if (ok) onCaptured(dest.absolutePath) else error.value = "Couldn't process that photo - try again."
}
