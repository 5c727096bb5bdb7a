package com.mireRia.ai

import android.content.Context
import com.mireRia.data.SettingsStore
import java.io.File

object AiModelFiles {

    private const val DIR = "models"

    /**
     * The model file in the app-specific external files directory.
     * Falls back to internal storage if external is unavailable.
     */
    fun file(context: Context, model: AiModel): File {
        // getExternalFilesDir returns null when shared storage is unavailable. In that case the
        // internal files directory is used.
        val dir = context.getExternalFilesDir(DIR) ?: File(context.filesDir, DIR)
        return File(dir, model.fileName)
    }

    /** True when the file exists and is the full size we expect. */
    fun isReady(context: Context, model: AiModel): Boolean {
        val f = file(context, model)
        // The length must match exactly. A partial or truncated file therefore never counts as
        // ready.
        return f.exists() && f.length() == model.sizeBytes
    }

    /** The model the user picked in Settings. */
    fun selectedModel(context: Context): AiModel =
        AiModel.fromId(SettingsStore(context).aiModelId)

    fun selectedIsReady(context: Context): Boolean = isReady(context, selectedModel(context))
}
