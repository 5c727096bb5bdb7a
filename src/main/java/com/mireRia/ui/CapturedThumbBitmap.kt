package com.mireRia.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.mireRia.util.ImageUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the captured card image for the photo thumbnail, decode-sampled to 320px
 * with EXIF upright applied. Returning null (undecodable or failed) leaves the
 * thumbnail quietly absent.
 */
internal suspend fun decodeCapturedThumb(path: String): ImageBitmap? =
    withContext(Dispatchers.Default) {
        // Any exception from decoding is swallowed here, so a missing or corrupt file gives null
        // instead of a crash.
        runCatching {
            // The decoder may itself return null. 320 is the sampling target in pixels.
            ImageUtils.decodeUprightSampledBitmap(File(path), 320)?.asImageBitmap()
        }.getOrNull()
    }
