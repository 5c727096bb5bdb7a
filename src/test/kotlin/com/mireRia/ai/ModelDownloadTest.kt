/*
 * Tests downloading an AI model file in two ways: by running ModelDownloadWorker's doWork directly
 * against a MockWebServer, and by driving the Settings screen through appTest. The download helper
 * queues the given responses, runs the worker for the Qwen model with a 300,000-byte expected
 * size, and returns the error that ModelDownloadProgress stored. Partial downloads sit beside the
 * model file as "<fileName>.part", and the tests prepare or inspect those files to cover resuming,
 * restarting and rejecting a download. forgetAiVerifier runs before and after each test, and the
 * server is shut down after each.
 */
package com.mireRia.ai

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.mireRia.appTest
import com.mireRia.awaitText
import com.mireRia.data.SettingsStore
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val qwen = AiModel.QWEN3_0_6B
    private val smol = AiModel.SMOLLM2_360M
    /**
     * Bytes follow a repeating pattern rather than one constant value, so a range written at the
     * wrong offset fails the array comparison; for example byte 100,000 is 3,100,000 mod 251 =
     * 150.
     */
    private val body = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val server = MockWebServer()

    @Before
    fun fresh() = forgetAiVerifier()

    @After
    fun stop() {
        server.shutdown()
        forgetAiVerifier()
    }

    private fun file(model: AiModel) = AiModelFiles.file(context, model).also { it.parentFile!!.mkdirs() }
    private fun part(model: AiModel) = File(file(model).parentFile, "${model.fileName}.part")
    /**
     * Makes the partial file as long as the model's sizeBytes, so the worker has nothing left to
     * fetch.
     */
    private fun wholePart(model: AiModel) = RandomAccessFile(part(model), "rw").use { it.setLength(model.sizeBytes) }
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    /** Runs the Qwen worker against [server] with a 300 KB file, as WorkManager would; returns its error. */
    private fun download(vararg responses: MockResponse): String {
        responses.forEach(server::enqueue)
        // The expected size is the test body's 300,000 bytes, not the Qwen model's own size, which
        // is why the messages read 0.3 MB.
        val input = Data.Builder().putString(ModelDownloadWorker.KEY_MODEL_ID, qwen.id)
            .putString(ModelDownloadWorker.KEY_URL, server.url("/model").toString())
            .putLong(ModelDownloadWorker.KEY_SIZE_BYTES, body.size.toLong()).build()
        // The worker is built and run directly, so WorkManager's scheduling and constraints don't
        // apply here.
        val result = runBlocking { ModelDownloadWorker(context, WorkerParameters(input, 0)).doWork() }
        val error = ModelDownloadProgress(context).error(qwen)
        // A non-empty stored error must go with a non-success result and an empty one with
        // success, so callers can assert on the returned string alone.
        assertEquals(error.isEmpty(), result == ListenableWorker.Result.success())
        return error
    }

    @Test
    fun settingsPicksAModelDownloadsItOverWifiOnlyWhenAskedCancelsAndDeletes() = appTest {
        // A whole partial file: the worker only renames it, so no download server is needed.
        wholePart(smol)
        onNodeWithText("Settings").performClick()
        awaitText("Qwen3 0.6B · 344 MB")
        onNodeWithText("Gemma 4 E2B · 2.6 GB").assertExists()
        onNodeWithText("SmolLM2 360M · 373 MB").performScrollTo().performClick()
        // The progress reads 100% at once because the partial file is already full length.
        awaitText("Downloading 100% · 0.37 GB of 0.37 GB · you can leave this screen")
        assertEquals(smol.id, SettingsStore(context).aiModelId)
        // Wi-Fi only is on by default and Robolectric's network is mobile: the work waits.
        Thread.sleep(1_500)
        assertFalse(file(smol).exists())
        onNodeWithText("Cancel").performScrollTo().performClick()
        awaitText("Download SmolLM2 360M (373 MB)")
        assertFalse(part(smol).exists())

        wholePart(smol)
        // onNode needs exactly one match, so this relies on the Wi-Fi-only checkbox being the only
        // checkbox on the screen.
        onNode(role(Role.Checkbox)).performScrollTo().performClick()
        assertFalse(SettingsStore(context).aiWifiOnly)
        onNodeWithText("Download SmolLM2 360M (373 MB)").performClick()
        awaitText("SmolLM2 360M is downloaded and ready")
        onNodeWithContentDescription("Downloaded").assertExists()
        onNodeWithText("Check new cards automatically").assertExists()
        onAllNodes(role(Role.Switch)).onLast().performScrollTo().performClick()
        assertFalse(SettingsStore(context).aiAutoCheck)
        onNodeWithText("Delete SmolLM2 360M (frees 373 MB)").performScrollTo().performClick()
        awaitText("Download SmolLM2 360M (373 MB)")
        assertFalse(file(smol).exists())
    }

    @Test
    fun aFailedDownloadShowsItsMessageWithRetryAndResumesFromItsPartialFile() {
        // The response carries only the first 100,000 of the 300,000 bytes, so the stream ends
        // early and the kept partial file lets Retry resume.
        assertEquals(
            "The download stopped at 0.1 MB of 0.3 MB - tap Retry to resume.",
            download(MockResponse().setBody(Buffer().write(body.copyOf(100_000)))),
        )
        appTest {
            onNodeWithText("Settings").performClick()
            awaitText("The download stopped at 0.1 MB of 0.3 MB - tap Retry to resume.")
            onNodeWithText("Retry download").assertExists()
        }
        val rest = Buffer().write(body.copyOfRange(100_000, body.size))
        assertEquals("", download(MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 100000-299999/300000").setBody(rest)))
        // The first request belongs to the failed download; the second must ask to resume at
        // 100,000, the partial file's length.
        server.takeRequest()
        assertEquals("bytes=100000-", server.takeRequest().getHeader("Range"))
        assertArrayEquals(body, file(qwen).readBytes())
    }

    @Test
    fun theWorkerStartsOverOrStopsOnWhatTheServerSends() {
        // A server that ignores Range sends the whole file, which replaces the stale partial file.
        part(qwen).writeBytes(ByteArray(100_000) { 7 })
        assertEquals("", download(MockResponse().setBody(Buffer().write(body))))
        assertArrayEquals(body, file(qwen).readBytes())
        // A whole file isn't fetched again.
        assertEquals("", download())
        // The download above had no response queued, and the count staying at one shows the worker
        // found the finished file and sent no request.
        assertEquals(1, server.requestCount)
        file(qwen).delete()

        part(qwen).writeBytes(body.copyOf(100_000))
        // A 206 whose range starts at 0 instead of 100,000 is refused, and the partial file is
        // deleted so Retry starts from zero.
        val elsewhere = MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-299999/300000").setBody(Buffer().write(body))
        assertEquals("The server couldn't resume the download - tap Retry to start again.", download(elsewhere))
        assertFalse(part(qwen).exists())
        // 400,000 bytes overrun the expected 300,000; the error starts with the size message and
        // the partial file is removed.
        val bigger = download(MockResponse().setBody(Buffer().write(ByteArray(400_000))))
        assertTrue(bigger, bigger.startsWith("The downloaded file is bigger than expected ("))
        assertFalse(part(qwen).exists())
        assertEquals("The download server answered HTTP 404 - please try again later.", download(MockResponse().setResponseCode(404)))
    }
}
