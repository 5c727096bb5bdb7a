/*
 * Holds one fixed composable lambda: a close icon that is always white, whatever the theme, with a
 * spoken label.
 */
package com.mireRia.ui.components

import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPhotoViewerKt {
    val closePhotoIcon: @Composable () -> Unit = { ->
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Close photo",
            tint = androidx.compose.ui.graphics.Color.White
        )
    }
}
