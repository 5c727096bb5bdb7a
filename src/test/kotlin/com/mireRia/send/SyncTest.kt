/*
 * Tests the background upload of cards. "Sync now" on the Cards tab posts every card with syncOnly
 * "1" and no channels, and stamps syncedAt only on cards the backend confirms. CardSyncWorker is
 * also run directly with a chosen run number to check when it retries and when it gives up.
 * fresh() empties the store and points it at MockWebServer. The @After step cancels the unique
 * sync work, so a queued retry cannot reach a later test.
 */
package com.mireRia.send

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.mireRia.appTest
import com.mireRia.awaitText
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.model.Contact
import com.mireRia.pumpUntil
import com.mireRia.sync.CardSyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store get() = ContactStore.get(context)

    @Before
    fun fresh() {
        ContactStore.reset()
        context.deleteDatabase("carddrop.db")
        // Only the URL is set here. The sync form is expected to carry neither channels nor
        // messages.
        SettingsStore(context).backendUrl = server.url("/cards/send/").toString()
    }

    /** Stops the failed card's retry, which would otherwise run during a later test. */
    @After
    fun stopSync() = WorkManager.getInstance(context).cancelUniqueWork("carddrop-sync-all")

    @Test
    fun syncNowUploadsEveryCardAndStampsConfirmedOnes() {
        // Ben's reply is a top-level error, so his card must stay unstamped.
        val backend = FakeBackend(mapOf("Ben" to (200 to """{"status":"error","message":"disk full"}""")))
        server.dispatcher = backend
        appTest {
            onNodeWithText("Cards").performClick()
            // Sync now is disabled while the store is empty and becomes usable once cards are
            // added.
            onNodeWithContentDescription("Sync now").assertIsNotEnabled()
            store.add(Contact(name = "Ana", createdAt = 2))
            store.add(Contact(name = "Ben", createdAt = 1))
            onNodeWithContentDescription("Sync now").performClick()
            awaitText("Syncing 2 card(s) to the server in the background.")
            awaitText("2 scanned · 1 not uploaded")
            pumpUntil { backend.forms.size == 2 }
        }
        // The store lists newest first: Ana (createdAt 2) was stamped and Ben was not.
        assertEquals(listOf(true, false), store.contacts.map { it.syncedAt > 0 })
        val form = backend.forms.getValue("Ana")
        assertEquals(listOf("1", ""), listOf("syncOnly", "channels").map { String(form.getValue(it).single().second) })
    }

    /** Runs one sync of every card as run number [attempt] (0 = first run). */
    private fun runSync(attempt: Int): ListenableWorker.Result {
        // The worker runs on Dispatchers.Default so that this thread stays free to run the main
        // looper.
        val run = CoroutineScope(Dispatchers.Default).async {
            // attempt is passed as the worker's run number, 0 for the first run.
            CardSyncWorker(context, WorkerParameters(Data.EMPTY, attempt)).doWork()
        }
        // The worker reads the store on the main thread.
        while (!run.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job has already completed, so runBlocking returns at once.
        return runBlocking { run.await() }
    }

    @Test
    fun aFailedSyncIsRetriedUntilTheFifthRun() {
        store.add(Contact(name = "Ana"))
        server.dispatcher = FakeBackend(mapOf("Ana" to (500 to "Internal error")))
        // Run 3 (the fourth) asks for a retry, and run 4 (the fifth) gives up with failure.
        assertEquals(ListenableWorker.Result.retry(), runSync(3))
        assertEquals(ListenableWorker.Result.failure(), runSync(4))
        // A failed card's syncedAt stays 0.
        assertEquals(0L, store.contacts.single().syncedAt)
    }
}
