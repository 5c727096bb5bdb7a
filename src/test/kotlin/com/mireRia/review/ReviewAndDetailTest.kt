/*
 * Drives MainActivity through appTest to check the review form, where it returns to, how Save
 * merges with the stored card, and the detail page's actions. Each test seeds ContactStore with
 * its cards, may point SettingsStore.backendUrl at a MockWebServer for the sync or resend request,
 * and sets CameraImageSource.PROPERTY to a folder of generated card photos that captures and the
 * gallery read from. Small extension helpers on ComposeUiTest reach screens and fields by their
 * visible text, and tearDown clears the property, stops the server and deletes the temporary
 * folder. The last test renders rememberImage alone in a Skiko compose test.
 */
package com.mireRia.review

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.camera.core.CameraImageSource
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.*
import com.mireRia.appTest
import com.mireRia.awaitText
import com.mireRia.cardPhotos
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.host.ShadowMicrophone
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.model.OcrStatus
import com.mireRia.model.SendStatus
import com.mireRia.pumpUntil
import com.mireRia.ui.components.rememberImage
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** Through MainActivity: the review form, its save rules, and a card's detail page. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class])
class ReviewAndDetailTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks ContactStore for its current instance, which changes after seed
     * calls reset.
     */
    private val store get() = ContactStore.get(context)
    private val server = MockWebServer()
    private val dir = Files.createTempDirectory("review").toFile()

    /** Writes [count] card photos that the camera and gallery stand-ins take in turn; returns the first. */
    private fun cameraSees(count: Int): String {
        // Each photo shows one text line, Card 1, Card 2 and so on; the first one's file is taken
        // to be 01-photo.jpg.
        val folder = cardPhotos(File(dir, "camera"), *Array(count) { listOf("Card ${it + 1}") })
        System.setProperty(CameraImageSource.PROPERTY, folder.path)
        return File(folder, "01-photo.jpg").path
    }

    private fun seed(vararg cards: Contact) {
        ContactStore.reset()
        cards.forEach { store.add(it) }
    }

    /** Opens [name] from Home, through its detail page's Edit when [viaDetail]. */
    private fun ComposeUiTest.review(name: String, viaDetail: Boolean = false) {
        open(name)
        // From Home the card opens its detail page first; waiting for Resend makes sure that page
        // is up before Edit is pressed.
        if (viaDetail) awaitText("Resend").also { onNodeWithText("Edit").performClick() }
        awaitText("Review card")
    }

    private fun ComposeUiTest.type(label: String, value: String) =
        onNodeWithText(label).performScrollTo().performTextReplacement(value)

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    private fun ComposeUiTest.clickIcon(description: String, scroll: Boolean = true) =
        onNodeWithContentDescription(description).apply { if (scroll) performScrollTo() }.performClick()

    /** Clicks the card [name] in Home's recent list. */
    private fun ComposeUiTest.open(name: String) {
        // Brings the card into view first; onNode here relies on exactly one node having a
        // scroll-to-node action.
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        onNodeWithText(name).performClick()
    }

    @After
    fun tearDown() {
        // Cleared so a later test doesn't read this test's photo folder.
        System.clearProperty(CameraImageSource.PROPERTY)
        server.shutdown()
        dir.deleteRecursively()
    }

    @Test
    fun reviewFormEditsEveryFieldAndSaveStoresQueuesSyncAndRemembers() {
        // Two photos are written: the card's own front photo is the first, and the stall photo
        // steps later take from the same folder.
        val card = Contact(name = "Dee", email = "dee@old.io", photoPath = cameraSees(2))
        seed(card)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Recording needs RECORD_AUDIO, and playback gets a 60-second length so the Play and Stop
        // controls have something to run.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        server.enqueue(MockResponse().setBody("""{"status":"ok"}"""))
        SettingsStore(context).apply {
            backendUrl = server.url("/cards").toString()
            rememberTagsUsed(listOf("vip", "lead"))
            // Earlier recents are stored first so the assertions after Save show how the form's
            // choices merge into them.
            rememberHallUsed("Hall 4"); rememberHallUsed("Hall 3")
        }
        appTest {
            review("Dee")
            // company and phone are missing
            assertEquals(2, onAllNodesWithText("Needed before sending").fetchSemanticsNodes().size)
            // linkedMapOf keeps insertion order, which the comparison after Save relies on when it
            // reads the fields back in the same order.
            val typed = linkedMapOf(
                "Name" to "Dee Park", "Job title" to "CTO", "Company" to "Acme", "Email" to "dee@acme.io",
                "Phone" to "+44 20 7946 0000", "Website" to "acme.io", "LinkedIn" to "in/dee", "Department" to "Sales",
                "Expo name" to "Expo 2026", "Stall number" to "B12", "City" to "Lyon", "Country" to "France",
                "Product interest" to "Scanners", "Use case" to "Badges", "Next action" to "Demo",
                "Assigned to" to "Ana", "Notes" to "Call back", "What did you talk about?" to "Pricing",
            )
            typed.forEach { (label, value) -> type(label, value) }
            assertTrue(onAllNodesWithText("Needed before sending").fetchSemanticsNodes().isEmpty())
            click("Hot")
            click("Hall 4")
            click("vip")
            // The trailing comma commits urgent as a tag, which the saved tags confirm.
            onNodeWithText("Add a tag").performScrollTo().performTextInput("urgent,")
            // follow-up date: quick pick, clear, then the calendar
            click("Tomorrow")
            awaitText(LocalDate.now().plusDays(1).toString())
            clickIcon("Clear follow-up date")
            clickIcon("Pick a date")
            // Picks the 15th, or the 16th when today is the 15th, so the chosen day is never
            // today; the picker's text is matched in US English as a substring.
            val day = LocalDate.now().withDayOfMonth(if (LocalDate.now().dayOfMonth == 15) 16 else 15)
            onNode(hasText(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US).format(day), substring = true))
                .performScrollTo().performClick()
            click("Set date")
            awaitText(day.toString())
            // The second toggleable node is the WhatsApp consent; only it is switched, so the card
            // saves with email consent kept and WhatsApp consent off.
            onAllNodes(isToggleable())[1].performScrollTo().performClick() // WhatsApp consent off
            // stall photos: camera, gallery, remove the second, view the first full screen
            click("Take photo")
            awaitText("Stall 1")
            click("Gallery")
            awaitText("Stall 2")
            // Index 1 is the second stall photo; one is left, as the saved card's photo count
            // confirms.
            onAllNodesWithContentDescription("Remove photo")[1].performScrollTo().performClick()
            awaitText("Take photo")
            onAllNodesWithText("Stall 1")[0].performScrollTo().performClick()
            awaitText("Stall photo 1"); onNodeWithText("2 of 2").assertExists()
            clickIcon("Close photo", scroll = false)
            // voice note: record, keep, play, delete, record again
            click("Record the conversation")
            click("Stop and keep")
            clickIcon("Play recording")
            pumpUntil { onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isNotEmpty() }
            clickIcon("Stop")
            clickIcon("Delete recording")
            click("Record the conversation")
            click("Stop and keep")
            awaitText("Recording · ", substring = true)
            onNodeWithText("Save card").performClick()
            awaitText("Scan cards")

            val saved = store.find(card.id)!!
            assertEquals(typed.values.toList(), with(saved) {
                listOf(name, title, company, email, phone, website, linkedin, department, eventName, stallNumber,
                    city, country, productInterest, useCase, nextAction, assignedTo, notes, voiceSummary)
            })
            assertTrue(saved.reviewed && saved.manuallyEdited && saved.consentEmail && !saved.consentWhatsapp)
            // Hall 4 and vip were clicked, urgent was typed, and one stall photo survived the
            // removal.
            assertEquals(listOf(LeadPriority.HOT, "Hall 4", day.toString(), listOf("vip", "urgent"), 1),
                with(saved) { listOf(priority, hallName, followUpDate, tags, stallPhotoPaths.size) })
            assertTrue(File(saved.stallPhotoPaths[0]).length() > 0 && File(saved.voiceNotePath).isFile)
            // Hall 4 was already first, so the halls stay as seeded; the saved tags vip and urgent
            // go first and lead follows.
            assertEquals(listOf("Hall 4", "Hall 3"), SettingsStore(context).recentHalls)
            assertEquals(listOf("vip", "urgent", "lead"), SettingsStore(context).recentTags)
            // the card's sync ran against the backend
            pumpUntil { store.find(card.id)!!.syncedAt > 0 }
            val body = server.takeRequest().body.readUtf8()
            // The multipart form must carry a syncOnly field with value 1, allowing one more
            // header line between its name and its value, and the body must contain the card's id.
            assertTrue(Regex("name=\"syncOnly\"\\r\\n[^\\r]*\\r\\n\\r\\n1\\r\\n").containsMatchIn(body) && card.id in body)
        }
    }

    @Test
    fun reviewReturnsWhereItWasOpenedFromAndDeleteOrBackLeave() {
        val card = Contact(name = "Dee", email = "dee@acme.io")
        seed(card, Contact(name = "Gus"))
        cameraSees(1)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        appTest { activity ->
            // Back from Home leaves without saving
            review("Dee")
            type("Company", "Acme")
            activity.onBackPressed()
            awaitText("Scan cards")
            // Back from the form opened from Home leaves the stored card unchanged, so the typed
            // company was discarded.
            assertEquals(card, store.find(card.id))
            // Delete removes the card and returns Home
            review("Gus")
            clickIcon("Delete", scroll = false)
            awaitText("Scan cards")
            assertEquals(listOf(card.id), store.contacts.map { it.id })
            // a card captured single-sided opens the review, whose Save returns to the scanner
            click("Scan cards")
            awaitText("Front of the card")
            // A single pump whose condition is true at once lets the camera bind on the main
            // looper before Capture is pressed.
            pumpUntil { true } // the camera binds on the main looper
            clickIcon("Capture", scroll = false)
            awaitText("Single-sided")
            onNodeWithText("Single-sided").performClick()
            awaitText("Review card")
            type("Name", "Hal")
            onNodeWithText("Save card").performClick()
            // Because this form was opened from a capture, Save goes back to the scanner instead
            // of Home.
            awaitText("Front of the card")
            // the card's text reading ends before the test does
            pumpUntil { store.contacts.none { it.ocrStatus == OcrStatus.PROCESSING } }
            // With Gus deleted, the only card other than Dee is the captured one, saved as
            // reviewed with the typed name.
            assertTrue(store.contacts.single { it.id != card.id }.let { it.reviewed && it.name == "Hal" })
        }
    }

    @Test
    fun detailShowsTheCardStartsFollowUpsAndResendsEditsDeletes() {
        val card = Contact(
            name = "Ann Lee", company = "Acme", title = "CTO", email = "ann@acme.io", phone = "+1 (415) 555-0100",
            reviewed = true, eventName = "Expo 2026", hallName = "Hall 2", notes = "Wants a demo", tags = listOf("vip"),
            photoPath = cameraSees(1),
        )
        seed(card)
        server.enqueue(MockResponse().setBody("""{"status":"sent"}"""))
        SettingsStore(context).backendUrl = server.url("/cards").toString()
        appTest { activity ->
            open("Ann Lee")
            awaitText("CTO · Acme")
            listOf("Hall 2", "Wants a demo", "vip", "ann@acme.io", "Ready to send").forEach { onNodeWithText(it).assertExists() }
            click("Front")
            clickIcon("Close photo", scroll = false)

            // Clicks the clickable node with this text and returns the Intent the activity started
            // in response.
            fun started(button: String): Intent {
                onNode(hasText(button) and hasClickAction()).performScrollTo().performClick()
                return shadowOf(activity).nextStartedActivity
            }
            // The dial URI keeps the phone number as it was written, brackets and spaces included.
            started("Call").let { assertEquals(Intent.ACTION_DIAL to "tel:+1 (415) 555-0100", it.action to Uri.decode(it.dataString)) }
            started("WhatsApp").let {
                // For WhatsApp only the digits are kept, 14155550100 from +1 (415) 555-0100, and
                // the prefilled text greets by first name and event.
                assertEquals(Intent.ACTION_VIEW to "https://wa.me/14155550100", it.action to it.dataString!!.substringBefore('?'))
                assertTrue(it.data!!.getQueryParameter("text")!!.startsWith("Hi Ann, it was great meeting you at Expo 2026!"))
            }
            started("Email").let {
                assertEquals(Intent.ACTION_SENDTO to "mailto:ann@acme.io", it.action to Uri.decode(it.dataString))
                assertEquals("Great meeting you at Expo 2026", it.getStringExtra(Intent.EXTRA_SUBJECT))
                assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Hi Ann,"))
            }

            // Resend posts to the server, whose queued sent answer moves the card to SENT.
            click("Resend")
            awaitText("Sent ·", substring = true)
            assertEquals(SendStatus.SENT, store.find(card.id)!!.status)
            // Edit opens the review; Back returns to the detail page
            onNodeWithText("Edit").performClick()
            awaitText("Review card")
            // Back from a form opened through Edit returns to the detail page, not Home.
            activity.onBackPressed()
            awaitText("Sent ·", substring = true)
            clickIcon("Back", scroll = false)
            awaitText("Scan cards")
            open("Ann Lee")
            awaitText("CTO · Acme")
            clickIcon("Delete", scroll = false)
            awaitText("Scan cards")
            assertNull(store.find(card.id))
        }
    }

    @Test
    fun saveMergesByTheStatusEditedAndAiRules() {
        // Each card has every required field and is reviewed, with the email already sent, so only
        // status and WhatsApp differ.
        fun ready(name: String, status: SendStatus, whatsappSent: Boolean) = Contact(
            name = name, company = "Acme", email = "x@acme.io", phone = "+1 555 0100", reviewed = true,
            status = status, emailSent = true, whatsappSent = whatsappSent,
        )
        val sent = ready("Sam", SendStatus.SENT, whatsappSent = true)
        val sending = ready("Sid", SendStatus.SENDING, whatsappSent = true)
        val emailOnly = ready("Liv", SendStatus.FAILED, whatsappSent = false)
        val checking = Contact(name = "Mae", manuallyEdited = true, aiStatus = AiStatus.CHECKING)
        seed(sent, sending, emailOnly, checking)
        appTest { activity ->
            fun save(back: Boolean) {
                onNodeWithText("Save card").performClick()
                if (back) awaitText("Resend").also { activity.onBackPressed() }
                awaitText("Scan cards")
            }
            // a sent channel whose address changed is pending again, and the card with it
            review("Sam", viaDetail = true)
            type("Email", "sam@new.io")
            save(back = true)
            with(store.find(sent.id)!!) {
                assertEquals(SendStatus.PENDING, status)
                assertTrue(!emailSent && whatsappSent && manuallyEdited)
            }
            // an upload in flight keeps SENDING; notes alone are no manual edit of the card's text
            review("Sid", viaDetail = true)
            type("Notes", "Busy")
            save(back = true)
            with(store.find(sending.id)!!) { assertTrue(status == SendStatus.SENDING && notes == "Busy" && !manuallyEdited) }
            // nothing left to send and one channel sent: SENT
            review("Liv", viaDetail = true)
            // Liv's email was sent and WhatsApp wasn't; with the phone cleared nothing is left to
            // send, so FAILED becomes SENT.
            type("Phone", "")
            save(back = true)
            assertEquals(SendStatus.SENT, store.find(emailOnly.id)!!.status)
            // manuallyEdited stays; an AI result stored while the form showed CHECKING is kept
            review("Mae")
            // The store changes behind the open form, which still shows CHECKING; Save must keep
            // the stored AI status and summary.
            store.update(checking.copy(aiStatus = AiStatus.DONE, aiSummary = "Name fixed"))
            save(back = false)
            with(store.find(checking.id)!!) {
                assertTrue(reviewed && manuallyEdited)
                assertEquals(AiStatus.DONE to "Name fixed", aiStatus to aiSummary)
            }
        }
    }

    @Test
    fun aPhotoThumbShowsItsNewPhotoWhenItsPathChanges() = runSkikoComposeUiTest {
        // e.g. the second stall photo moving into the first thumb when the first is removed
        val (wide, tall) = listOf(40 to 20, 20 to 40).map { (w, h) ->
            File(dir, "$w.png").apply { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", this) }.path
        }
        // Two images of different widths, 40 and 20, show whether the thumb loads again when only
        // the path state changes.
        var path by mutableStateOf(wide)
        setContent { Text("width ${rememberImage(path, 512)?.width}") }
        awaitText("width 40")
        path = tall
        awaitText("width 20")
    }
}
