/*
 * Keeps each model's download status, byte count and error message in one private
 * SharedPreferences file, with keys separated by the model's id. A download is expected to call
 * markRunning while it runs and then markDone or markFailed, and clear erases all three keys.
 * Writes use apply, so they return before reaching disk.
 */
package com.mireRia.ai

import android.content.Context
import android.content.SharedPreferences

/**
 * Mirrors the model download worker's progress in SharedPreferences so it can be read from anywhere.
 */
class ModelDownloadProgress(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("carddrop_model", Context.MODE_PRIVATE)

    fun bytes(model: AiModel): Long = prefs.getLong(key(model, "bytes"), 0L)
    /**
     * An empty string means nothing was recorded, and AiModelDownloader treats that, like DONE, as
     * not downloaded unless the file itself is complete.
     */
    fun status(model: AiModel): String = prefs.getString(key(model, "status"), "") ?: ""
    fun error(model: AiModel): String = prefs.getString(key(model, "error"), "") ?: ""

    fun markRunning(model: AiModel, bytes: Long) {
        prefs.edit()
            .putString(key(model, "status"), RUNNING)
            .putLong(key(model, "bytes"), bytes)
            .remove(key(model, "error"))
            .apply()
    }

    /**
     * The byte count is left as is, so a failure keeps the last progress value.
     */
    fun markFailed(model: AiModel, message: String) {
        prefs.edit()
            .putString(key(model, "status"), FAILED)
            .putString(key(model, "error"), message)
            .apply()
    }

    /**
     * Bytes are set to the model's full size, whatever value was last stored.
     */
    fun markDone(model: AiModel) {
        prefs.edit()
            .putString(key(model, "status"), DONE)
            .putLong(key(model, "bytes"), model.sizeBytes)
            .remove(key(model, "error"))
            .apply()
    }

    fun clear(model: AiModel) {
        prefs.edit()
            .remove(key(model, "status"))
            .remove(key(model, "bytes"))
            .remove(key(model, "error"))
            .apply()
    }

    /**
     * For QWEN3_0_6B and "bytes" this gives "dl_qwen3-0.6b_bytes".
     */
    private fun key(model: AiModel, suffix: String) = "dl_${model.id}_$suffix"

    companion object {
        const val RUNNING = "running"
        const val DONE = "done"
        const val FAILED = "failed"
    }
}
