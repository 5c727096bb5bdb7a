/*
 * Drives the AI card check end to end through the app's screens under Robolectric. Model files are
 * faked as sparse files of each model's exact size. The verifier's private mutex is read by
 * reflection, so a test can hold the model busy, make edits or open screens while a check is
 * waiting, then release the lock and wait for the result. Before and after every test the contact
 * store is reset and the verifier singleton cleared, and a lock still held is released, so one
 * test's contacts, context or lock do not reach the next.
 */
package com.mireRia.ai

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.mireRia.appTest
import com.mireRia.awaitText
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.pumpUntil
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * CardAiVerifier is one per process and keeps the context it was made with (and a lock a dropped
 * main-looper task may still hold), but each Robolectric test has a new application.
 */
internal fun forgetAiVerifier() =
    CardAiVerifier::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

/**
 * Every test calls appTest itself after seeding the store and locking, because the app starts
 * checks as soon as it launches.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AiCheckTest {
    // This is the same application the app under test gets, so store and model files set up here
    // are the ones it sees.
    private val context: Context = RuntimeEnvironment.getApplication()
    // This is a getter, so each use fetches the store for the current context instead of keeping
    // one instance.
    private val store get() = ContactStore.get(context)

    @Before
    fun fresh() {
        ContactStore.reset()
        forgetAiVerifier()
    }

    @After
    fun free() {
        // Runs before forgetAiVerifier, so it reaches the instance whose lock the test took. A
        // test that failed while holding the lock would otherwise leave it held.
        modelBusy.run { if (isLocked) unlock() }
        forgetAiVerifier()
    }

    /** The verifier's lock: held by the test, the model is busy and every check waits for it. */
    private val modelBusy
        get() = CardAiVerifier::class.java.getDeclaredField("mutex").apply { isAccessible = true }
            .get(CardAiVerifier.get(context)) as Mutex

    /** A sparse file of the model's exact size: downloaded as far as the app can tell. */
    private fun onPhone(model: AiModel) = AiModelFiles.file(context, model).run {
        // The model's directory may not exist yet in a fresh application.
        parentFile!!.mkdirs()
        // setLength gives the file its full size without writing any data, so it is cheap even for
        // hundreds of megabytes.
        RandomAccessFile(this, "rw").use { it.setLength(model.sizeBytes) }
    }

    // Locking before launch holds the start-up check mid-run. That leaves time to see the
    // analyzing label and edit Ada while her check waits. Cy, left CHECKING by an earlier run,
    // must be picked up again as well.
    @Test
    fun cardsWaitingAreCheckedAtStartKeepingEditsAndTheReviewFormIsCheckedToo() {
        // Qwen is the default model and "Check new cards automatically" is on by default.
        onPhone(AiModel.QWEN3_0_6B)
        // The email has a space and capitals, so the check has something to correct.
        val ada = Contact(name = "Ada Lovelace", company = "Analytical", email = "Ada @Example.com",
            phone = "+44 20 7946 0000", rawOcrText = "Ada Lovelace\nAnalytical\nAda @Example.com", ocrConfidence = 90)
        store.add(ada)
        // saved while its check ran, when the app was stopped
        val cy = Contact(name = "Cy Young", company = "Gamma", email = "cy@gamma.io", phone = "+1 415 555 0100",
            reviewed = true, aiStatus = AiStatus.CHECKING, createdAt = 1)
        store.add(cy)
        // tryLock must succeed, since nothing else should hold the lock before the app starts.
        assertTrue(modelBusy.tryLock())
        appTest { activity ->
            onNodeWithText("Cards").performClick()
            awaitText("AI analyzing this card...")
            // This edit is made while the check is blocked. After unlocking, the result must keep
            // it alongside the check's own changes.
            store.update(store.find(ada.id)!!.copy(company = "Analytical Engines"))
            modelBusy.unlock()
            awaitText("AI checked")
            val checked = store.find(ada.id)!!
            // The check lowercased and closed up the email, and the mid-check company edit
            // survived.
            assertEquals("ada@example.com" to "Analytical Engines", checked.email to checked.company)
            assertTrue(checked.ocrConfidence > 90)
            // Cy needed no edits, so the test only waits for the status to reach DONE.
            pumpUntil { store.find(cy.id)!!.aiStatus == AiStatus.DONE }

            onNodeWithText("Ada Lovelace").performClick()
            awaitText("Corrected Email: Ada @Example.com → ada@example.com")
            // The website is typed with a stray space, so "Check again" has a field of the open
            // form to correct.
            onNode(hasSetTextAction() and hasText("Website")).performScrollTo().performTextReplacement("www. ada.dev")
            onNodeWithText("Check again").performScrollTo().performClick()
            awaitText("Corrected Website: www. ada.dev → www.ada.dev")
            onNode(hasSetTextAction() and hasText("www.ada.dev")).assertExists()
            activity.onBackPressed()

            // Saving settings checks waiting cards; a switch to a model not on the phone fails the check.
            onNodeWithText("Settings").performClick()
            awaitText("Qwen3 0.6B is downloaded and ready")
            val bo = Contact(name = "Bo Chen", company = "Beta", email = "bo@beta.io", phone = "+1 415 555 0100")
            store.add(bo)
            // The lock is taken before Save, so the check started by saving waits until SmolLM2
            // has been picked. It then runs against a model with no file on the phone.
            assertTrue(modelBusy.tryLock())
            onAllNodes(hasText("Save"))[0].performScrollTo().performClick()
            onNodeWithText("SmolLM2 360M · 373 MB").performScrollTo().performClick()
            modelBusy.unlock()
            pumpUntil { store.find(bo.id)!!.aiStatus == AiStatus.FAILED }
            // The failure text is stored in aiSummary, and the card list shows the short status.
            assertEquals("AI check failed: The SmolLM2 360M model isn't downloaded yet", store.find(bo.id)!!.aiSummary)
            onNodeWithText("Cards").performClick()
            awaitText("AI check failed")
        }
        // Cancels SmolLM2 work in ModelDownloadWorker after the app session ends.
        ModelDownloadWorker.cancel(context, AiModel.SMOLLM2_360M)
    }

    // The form is opened while the check is blocked, so the result must arrive in a form that is
    // already showing. Saving it must leave the status DONE.
    @Test
    fun aReviewFormOpenedBeforeTheBackgroundCheckEndsShowsItsResultAndSavedKeepsIt() {
        onPhone(AiModel.QWEN3_0_6B)
        val ada = Contact(name = "Ada Lovelace", company = "Analytical", email = "Ada @Example.com", phone = "+44 20 7946 0000")
        store.add(ada)
        assertTrue(modelBusy.tryLock())
        appTest {
            onNodeWithText("Cards").performClick()
            onNodeWithText("Ada Lovelace").performClick()
            awaitText("Review card")
            modelBusy.unlock()
            awaitText("Corrected Email: Ada @Example.com → ada@example.com")
            onNodeWithText("Save card").performClick()
            // Saving is asynchronous, so the test waits for the reviewed flag before reading the
            // status.
            pumpUntil { store.find(ada.id)!!.reviewed }
            assertEquals(AiStatus.DONE, store.find(ada.id)!!.aiStatus)
        }
    }

    // Gemma is selected and both models look downloaded. The card's status is DONE, so no check
    // competes with the summary. The fake recording is 1,234 bytes, which the summary echoes into
    // the notes field. After switching to Qwen, the same card must hide the button and explain
    // why.
    @Test
    fun gemmaSummarisesTheRecordingIntoTheFormOtherModelsCantListen() {
        onPhone(AiModel.GEMMA_4_E2B)
        onPhone(AiModel.QWEN3_0_6B)
        SettingsStore(context).aiModelId = AiModel.GEMMA_4_E2B.id
        // The bytes are not real audio. The test only needs the file's name and size to come back
        // in the summary.
        val audio = File(context.filesDir, "visit.m4a").apply { writeBytes(ByteArray(1_234)) }
        store.add(Contact(name = "Ada Lovelace", voiceNotePath = audio.path, voiceNoteDurationMs = 65_000, aiStatus = AiStatus.DONE))
        appTest { activity ->
            onNodeWithText("Cards").performClick()
            onNodeWithText("Ada Lovelace").performClick()
            onNodeWithText("Summarise recording").performScrollTo().performClick()
            awaitText("visit.m4a (1234 bytes)", substring = true)
            onNode(hasSetTextAction() and hasText("What did you talk about?"))
                .assert(hasText("visit.m4a (1234 bytes)", substring = true))
            activity.onBackPressed()

            onNodeWithText("Settings").performClick()
            onNodeWithText("Qwen3 0.6B · 344 MB").performScrollTo().performClick()
            onNodeWithText("Cards").performClick()
            onNodeWithText("Ada Lovelace").performClick()
            // The same card now shows the note instead of the button, because the selected model
            // changed to Qwen.
            awaitText("The selected AI model can't listen to recordings. Pick Gemma in Settings to summarise them.")
            onNodeWithText("Summarise recording").assertDoesNotExist()
        }
    }
}
