/*
 * Holds three fixed composable lambdas for row content: a plain cancel-download label, a white
 * semibold save label, and a check icon plus label for saving settings. Each is a val in an
 * object, so one lambda instance is created once and reused wherever it is referenced.
 */
package com.mireRia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each lambda takes RowScope as its receiver, so it can only be invoked inside a row-based slot.
 * The check icon has a null content description, so only the text beside it describes the button.
 */
object ComposableSingletonsSettingsScreenKt {
    // Content of the "Cancel download" text button
    internal val cancelDownloadButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text("Cancel download")
        }

    // Content of the "Save" text button
    internal val saveButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text("Save", color = Color.White, fontWeight = FontWeight.SemiBold)
        }

    // Content of the "Save settings" button: check icon, spacing, label
    internal val saveSettingsButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(Icons.Filled.Check, null)
            Spacer(Modifier.width(8.dp))
            Text("Save settings", fontWeight = FontWeight.SemiBold)
        }
}
