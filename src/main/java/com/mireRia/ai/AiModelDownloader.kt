package com.mireRia.ai

import android.content.Context
import java.io.File

/**
 * Downloads a model by handing the work to [ModelDownloadWorker].
 */
class AiModelDownloader(context: Context, private val model: AiModel) {

    private val appContext = context.applicationContext
    private val progress = ModelDownloadProgress(appContext)

    sealed class State {
        /** Fully downloaded. */
        object Ready : State()
        /** Not started (or deleted). */
        object NotDownloaded : State()
        /** Actively downloading. */
        data class Downloading(val downloadedBytes: Long, val totalBytes: Long, val paused: Boolean) : State()
        /** Stopped due to an error. */
        data class Failed(val message: String) : State()
    }

    /** Reads the live state. The file on disk is the source of truth; otherwise we mirror the worker. */
    fun state(): State {
        // The file is checked before the mirror, so a complete file reads as Ready whatever status
        // the preferences still hold.
        if (AiModelFiles.isReady(appContext, model)) return State.Ready
        return when (progress.status(model)) {
            // The total is the model's expected size, not a figure from the server. paused is
            // always false here.
            ModelDownloadProgress.RUNNING ->
                State.Downloading(progress.bytes(model), model.sizeBytes, paused = false)
            // A failure recorded without a message still gets readable text.
            ModelDownloadProgress.FAILED ->
                State.Failed(progress.error(model).ifBlank { "Download failed - please try again." })
            else -> State.NotDownloaded
        }
    }

    /**
     * Enqueues the download with the requested network requirement.
     */
    fun start(wifiOnly: Boolean) {
        ModelDownloadWorker.start(appContext, model, wifiOnly)
    }

    /** Stops the job, deletes everything downloaded, and resets the mirror so it starts fresh next time. */
    fun cancelAndDelete() {
        // The job is cancelled first, so it is stopped before its mirror and files are removed.
        ModelDownloadWorker.cancel(appContext, model)
        progress.clear(model)
        AiModelFiles.file(appContext, model).delete()
        // The partial download sits beside the final file as fileName plus ".part". Removing it
        // makes the next start begin from zero.
        File(AiModelFiles.file(appContext, model).parentFile, "${model.fileName}.part").delete()
    }
}
