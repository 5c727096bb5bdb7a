/*
 * Holds fixed composable lambdas as fields of one object, so callers can pass the same instances
 * into icon, action or button slots instead of building new lambdas. The fields draw the app logo,
 * a close icon, a search icon and a semibold Dismiss label, and one draws nothing.
 */
package com.mireRia.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsComponentsKt {
    /**
     * Padding comes before size, so the image is 32 dp and its total width is 48 dp: 12 dp at the
     * start and 4 dp at the end.
     */
    val logoIcon: @Composable () -> Unit = { ->
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(com.mireRia.R.drawable.ic_splash_logo),
            contentDescription = "MireRia",
            modifier = androidx.compose.ui.Modifier.padding(start = 12.dp, end = 4.dp).size(32.dp)
        )
    }

    val clearSearchIcon: @Composable () -> Unit = { ->
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Close,
            contentDescription = "Clear search"
        )
    }

    /**
     * The RowScope receiver fits a row-content slot, and the empty body leaves that slot blank.
     */
    val noActions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    }

    /**
     * With a null contentDescription, accessibility services skip this icon, and its tint follows
     * the theme's secondary color.
     */
    val searchIcon: @Composable () -> Unit = { ->
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Filled.Search,
            contentDescription = null,
            tint = androidx.compose.material3.MaterialTheme.colorScheme.secondary
        )
    }

    val dismissButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Dismiss",
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
        )
    }
}
