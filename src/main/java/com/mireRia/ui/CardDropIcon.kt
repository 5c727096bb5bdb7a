package com.mireRia.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The Cards tab's sync action: uploads every card to the backend. */
@Composable
fun CardDropIcon() {
    Icon(Icons.Filled.CloudUpload, contentDescription = "Sync now")
}
