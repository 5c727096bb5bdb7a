package com.mireRia.ui

import com.mireRia.util.CardFrame
import com.mireRia.util.ImageUtils
import java.io.File

/** Crops the full-frame [raw] capture to the card frame and ALWAYS deletes the raw. */
internal fun cropAndDiscard(
    raw: File, dest: File, frame: CardFrame, viewWidth: Int, viewHeight: Int,
): Boolean {
    val ok = runCatching {
        ImageUtils.cropToFrame(raw, dest, frame, viewWidth, viewHeight)
    }.getOrDefault(false)
    // This runs even when cropping threw, because runCatching turned the exception into false.
    raw.delete()   // the full-frame raw is NEVER kept
    return ok
}
