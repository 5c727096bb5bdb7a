package com.mireRia.ai

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads one model file in the background into `<fileName>.part` beside [AiModelFiles.file],
 * resuming a partial file, and renames it to the final file once it is whole. Progress is mirrored
 * in [ModelDownloadProgress], which [AiModelDownloader.state] reads.
 *
 * A failure is marked with its message and ends the work: Settings shows it with "Retry download",
 * so nothing retries silently.
 */
class ModelDownloadWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val model = AiModel.fromId(inputData.getString(KEY_MODEL_ID))
        // URL and size come from the input data (start passes the model's own), so a test can point
        // the worker at a local server with a small file.
        val url = inputData.getString(KEY_URL) ?: model.downloadUrl
        val expectedBytes = inputData.getLong(KEY_SIZE_BYTES, model.sizeBytes)
        val progress = ModelDownloadProgress(applicationContext)
        val target = AiModelFiles.file(applicationContext, model)
        val part = partFile(target)
        return try {
            withContext(Dispatchers.IO) {
                if (target.exists() && target.length() == expectedBytes) return@withContext
                download(url, part, expectedBytes, model, progress)
                ensureActive()
                if (!part.renameTo(target)) throw DownloadError("Couldn't save ${model.fileName} - please try again.")
            }
            progress.markDone(model)
            Result.success()
        } catch (e: CancellationException) {
            // Cancelled by AiModelDownloader.cancelAndDelete, which clears the mirror and the files.
            throw e
        } catch (e: Exception) {
            // An error caused by the cancellation (the connection closed under a read) isn't a failure.
            currentCoroutineContext().ensureActive()
            progress.markFailed(model, failureMessage(e))
            Result.failure()
        }
    }

    /**
     * Appends to [part] from where it ends (a `Range` request; a 200 answer starts over from zero) and
     * returns once [part] holds exactly [expectedBytes]; throws otherwise.
     */
    private suspend fun download(url: String, part: File, expectedBytes: Long, model: AiModel, progress: ModelDownloadProgress) {
        part.parentFile?.mkdirs()
        // A partial file longer than the model can't be resumed.
        if (part.length() > expectedBytes) part.delete()
        var have = part.length()
        if (have == expectedBytes) return
        progress.markRunning(model, have)

        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
        coroutineScope {
            // Cancelling the work closes the connection, so a read blocked on the network ends at once.
            val closer = launch { try { awaitCancellation() } finally { connection.disconnect() } }
            try {
                val code = connection.responseCode
                val resume = code == HttpURLConnection.HTTP_PARTIAL && have > 0 && rangeStart(connection) == have
                when {
                    resume -> Unit
                    code == HttpURLConnection.HTTP_OK -> have = 0
                    code == HttpURLConnection.HTTP_PARTIAL || code == HTTP_RANGE_NOT_SATISFIABLE -> {
                        part.delete()
                        throw DownloadError("The server couldn't resume the download - tap Retry to start again.")
                    }
                    else -> throw DownloadError("The download server answered HTTP $code - please try again later.")
                }
                FileOutputStream(part, resume).use { out ->
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        var lastMark = System.currentTimeMillis()
                        while (have <= expectedBytes) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            ensureActive()
                            out.write(buffer, 0, n)
                            have += n
                            val now = System.currentTimeMillis()
                            if (now - lastMark >= MARK_INTERVAL_MS) {
                                progress.markRunning(model, have)
                                lastMark = now
                            }
                        }
                    }
                }
            } finally {
                closer.cancel()
            }
        }
        val size = part.length()
        if (size > expectedBytes) {
            part.delete()
            throw DownloadError("The downloaded file is bigger than expected (${mb(size)}, not ${mb(expectedBytes)}) - please try again.")
        }
        if (size < expectedBytes) {
            // The partial file stays, so Retry resumes from here.
            progress.markRunning(model, size)
            throw DownloadError("The download stopped at ${mb(size)} of ${mb(expectedBytes)} - tap Retry to resume.")
        }
    }

    /** The first byte of a 206 answer, from `Content-Range: bytes N-M/T`; -1 when missing. */
    private fun rangeStart(connection: HttpURLConnection): Long =
        connection.getHeaderField("Content-Range")
            ?.substringAfter("bytes ", "")?.substringBefore('-')?.trim()?.toLongOrNull() ?: -1L

    private fun failureMessage(e: Exception): String = when (e) {
        is DownloadError -> e.message.orEmpty()
        is UnknownHostException -> "Couldn't reach the download server - check the connection and tap Retry."
        is SocketTimeoutException -> "The download stalled - tap Retry to resume."
        else -> "Download failed: ${e.message ?: e.javaClass.simpleName}"
    }

    private fun mb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)

    /** A failure whose message is already written for the Settings screen. */
    private class DownloadError(message: String) : IOException(message)

    companion object {
        /** Input data keys; public so a test can run the worker against a local server. */
        const val KEY_MODEL_ID = "model_id"
        const val KEY_URL = "url"
        const val KEY_SIZE_BYTES = "size_bytes"

        private const val HTTP_RANGE_NOT_SATISFIABLE = 416
        private const val MARK_INTERVAL_MS = 500L

        private fun workName(model: AiModel) = "carddrop-model-${model.id}"

        private fun partFile(target: File) = File(target.parentFile, "${target.name}.part")

        fun start(context: Context, model: AiModel, wifiOnly: Boolean) {
            // Shown as downloading right away (clearing an earlier error), from where the partial
            // file ends, while the work waits for its network.
            ModelDownloadProgress(context).markRunning(model, partFile(AiModelFiles.file(context, model)).length())
            val network = if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            val request = OneTimeWorkRequestBuilder<ModelDownloadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
                .setInputData(
                    Data.Builder()
                        .putString(KEY_MODEL_ID, model.id)
                        .putString(KEY_URL, model.downloadUrl)
                        .putLong(KEY_SIZE_BYTES, model.sizeBytes)
                        .build(),
                )
                .build()
            // KEEP: picking the model again while it downloads doesn't restart the download.
            WorkManager.getInstance(context).enqueueUniqueWork(workName(model), ExistingWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context, model: AiModel) {
            WorkManager.getInstance(context).cancelUniqueWork(workName(model))
        }
    }
}
