/*
 * Keeps a send icon and a delete icon as fixed composable lambdas on one object, so every use
 * shares the same instances.
 */
package com.mireRia.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsContactCardKt {
    /**
     * Fixed at 20 dp, which is smaller than Material's default 24 dp icon.
     */
    val sendIcon: @Composable () -> Unit = { ->
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Send,
            contentDescription = "Send",
            modifier = androidx.compose.ui.Modifier.size(20.dp)
        )
    }

    /**
     * The tint is taken from the current theme's onSurfaceVariant color when the icon is drawn.
     */
    val deleteIcon: @Composable () -> Unit = { ->
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Outlined.Delete,
            contentDescription = "Delete",
            tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
