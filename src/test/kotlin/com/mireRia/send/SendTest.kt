/*
 * Tests of sending cards to a backend that MockWebServer plays through FakeBackend. FakeBackend
 * reads each multipart POST, records its parts under the posted card name, holds the reply on a
 * latch, then answers with that card's code and body or a default ok. The UI tests seed reviewed
 * contacts, point settings at the server, press a send control, and check each contact's status,
 * pending channels and error, along with the exact fields and files uploaded.
 * backendAnswersMapToChannelResults calls BackendClient directly on queued replies to pin down how
 * each reply becomes a SendResult. fresh() resets the store singleton and deletes its database
 * before every test.
 */
package com.mireRia.send

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mireRia.PRIYA_BACK
import com.mireRia.PRIYA_CARD
import com.mireRia.appTest
import com.mireRia.awaitText
import com.mireRia.cardPhotos
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.messaging.FollowUpMessages
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.model.SendStatus
import com.mireRia.network.BackendClient
import com.mireRia.network.BackendClient.SendResult
import com.mireRia.pumpUntil
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A backend answering (code, body) by the posted card name, holding each reply until [gate] opens. */
class FakeBackend(private val answers: Map<String, Pair<Int, String>>, val gate: CountDownLatch = CountDownLatch(0)) : Dispatcher() {
    /** Each received form by card name: part name to (Content-Disposition, bytes). */
    val forms = ConcurrentHashMap<String, Map<String, List<Pair<String, ByteArray>>>>()

    /**
     * Runs on MockWebServer's thread for each request. It blocks there while gate is closed, which
     * is how a test keeps uploads in flight.
     */
    override fun dispatch(request: RecordedRequest): MockResponse {
        // The multipart boundary comes from the Content-Type parameter. The !! throws on a request
        // that is not multipart.
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val reader = MultipartReader(request.body, boundary)
        val form = mutableMapOf<String, MutableList<Pair<String, ByteArray>>>()
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"]!!
            // The leading space in the pattern means " filename=" cannot match. Only the value of
            // name="..." is captured.
            val name = Regex(" name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
            // Parts sharing a name are added to one list in arrival order, so the tests' single()
            // also checks that no part is repeated.
            form.getOrPut(name) { mutableListOf() } += disposition to part.body.readByteArray()
        }
        // The card key is the text of the first "name" part. getValue throws if a form has no such
        // part.
        val card = String(form.getValue("name")[0].second)
        // The form is recorded before the wait, so a test can see which uploads have arrived while
        // their replies are still held.
        forms[card] = form
        // The default latch count of 0 returns at once. The await result is ignored, so after 30
        // seconds the reply is sent anyway.
        gate.await(30, TimeUnit.SECONDS)
        // A card with no entry in answers gets 200 with status ok.
        val (code, body) = answers[card] ?: (200 to """{"status":"ok"}""")
        return MockResponse().setResponseCode(code).setBody(body)
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SendTest {
    /**
     * As a rule, the server is started before each test and shut down after it.
     */
    @get:Rule val server = MockWebServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store get() = ContactStore.get(context)

    /**
     * Builds a reviewed contact with a company, an email and a phone. createdAt sets its place in
     * the store's order.
     */
    private fun ready(name: String, at: Long) = Contact(
        name = name, company = "Acme", email = "${name.lowercase()}@acme.io", phone = "+1 415 555 0100",
        reviewed = true, createdAt = at,
    )

    @Before
    fun fresh() {
        ContactStore.reset()
        context.deleteDatabase("carddrop.db")
        SettingsStore(context).apply {
            // Every send in these tests posts to this server path, with the secret and expo name
            // as form fields.
            backendUrl = server.url("/cards/send/").toString(); sharedSecret = "s3cret"; eventName = "Expo 2026"
        }
    }

    @Test
    fun sendAllPostsReadyCardsThreeAtOnceAndMarksEachResult() {
        // Writes three photos, used for the front, the back and one stall picture, named 01 to 03.
        val photos = cardPhotos(File(context.filesDir, "photos"), PRIYA_CARD, PRIYA_BACK, listOf("Our stall"))
        // The voice note's bytes are compared byte for byte with what is uploaded.
        val voice = File(context.filesDir, "visit.m4a").apply { writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)) }
        val ana = ready("Ana", 4_000).copy(
            photoPath = "$photos/01-photo.jpg", backPhotoPath = "$photos/02-photo.jpg",
            stallPhotoPaths = listOf("$photos/03-photo.jpg"), voiceNotePath = voice.path,
            priority = LeadPriority.WARM, tags = listOf("vip", "robotics"),
        )
        listOf(ana, ready("Ben", 3_000), ready("Cy", 2_000), ready("Dee", 1_000)).forEach(store::add)
        val backend = FakeBackend(mapOf(
            "Cy" to (401 to """{"status":"error","message":"Invalid shared secret"}"""),
            "Dee" to (200 to """{"status":"ok","email":{"status":"failed","message":"bounced"}}"""),
        ), CountDownLatch(1))
        server.dispatcher = backend
        appTest {
            onNodeWithText("Send all").performClick()
            awaitText("Sending 4 card(s)...")
            // Replies are held, so three forms here mean three uploads in flight at once.
            pumpUntil { backend.forms.size >= 3 }
            // The fourth card waits for a free upload slot.
            val until = System.currentTimeMillis() + 300
            // Pumps for another 300 ms. If a fourth upload were allowed, its form would show up by
            // then.
            pumpUntil { System.currentTimeMillis() > until }
            assertEquals(setOf("Ana", "Ben", "Cy"), backend.forms.keys)
            // Ben's email changes while his card is uploading.
            store.update(store.contacts.first { it.name == "Ben" }.copy(email = "ben@new.io"))
            // Releases all held replies and lets the fourth card, Dee, go out.
            backend.gate.countDown()
            // Only Ana counts as sent. Ben, Cy (HTTP 401) and Dee (email bounced) count as failed.
            awaitText("Sent 1, failed 3 - check the Failed tab.")
        }
        val byName = store.contacts.associateBy { it.name }
        byName.getValue("Ana").run { assertTrue(status == SendStatus.SENT && emailSent && whatsappSent && sentAt > 0) }
        byName.getValue("Ben").run {
            assertEquals(SendStatus.FAILED to listOf("email"), status to pendingChannels())
            assertEquals("Not confirmed by the backend", lastError)
        }
        assertEquals(SendStatus.FAILED to "HTTP 401: Invalid shared secret", byName.getValue("Cy").run { status to lastError })
        // A top-level ok whose email part failed leaves email pending, with the backend's message
        // after "Email failed: ".
        byName.getValue("Dee").run { assertEquals(listOf("email") to "Email failed: bounced", pendingChannels() to lastError) }

        val form = backend.forms.getValue("Ana")
        // single() fails if a field is missing or repeated.
        fun field(name: String) = String(form.getValue(name).single().second)
        // The expected message texts are built by the same FollowUpMessages.build from Ana's
        // contact and the expo name.
        val messages = FollowUpMessages.build(ana, "Expo 2026")
        assertEquals(
            listOf("s3cret", "email,whatsapp", "0", "Acme", "Expo 2026", "MEDIUM", "vip,robotics", "", messages.whatsapp, messages.emailSubject, messages.emailHtml),
            listOf("secret", "channels", "syncOnly", "company", "eventName", "priority", "tags", "geoLat", "whatsappMessage", "emailSubject", "emailMessage").map(::field),
        )
        // Each file part's name follows the pattern with * replaced by Ana's id.
        for ((part, file) in listOf("cardImage" to "card_*_front.jpg", "cardImageBack" to "card_*_back.jpg", "stallImage" to "stall_*_1.jpg", "voiceNote" to "visit_*.m4a")) {
            val (disposition, bytes) = form.getValue(part).single()
            // Images are only checked to begin with 0xFF 0xD8, the JPEG start-of-image marker. The
            // voice note must match the file exactly.
            val content = if (part == "voiceNote") bytes.contentEquals(voice.readBytes()) else bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
            assertTrue(disposition, disposition.endsWith("filename=\"${file.replace("*", ana.id)}\"") && content)
        }
    }

    @Test
    fun aCardsOwnSendPostsOnlyThatCardAndNeedsABackendUrl() {
        // Ana has no WhatsApp consent, so her upload is expected to ask for email only.
        store.add(ready("Ana", 2_000).copy(consentWhatsapp = false))
        store.add(ready("Ben", 1_000))
        val backend = FakeBackend(emptyMap())
        server.dispatcher = backend
        // With no backend URL, Send all shows the settings message and posts nothing.
        SettingsStore(context).backendUrl = ""
        appTest {
            onNodeWithText("Cards").performClick()
            onNodeWithText("Send all (2)").performClick()
            awaitText("Set the backend URL in Settings before sending.")
            SettingsStore(context).backendUrl = server.url("/cards/send/").toString()
            // The first Send button belongs to Ana, the later-created card.
            onAllNodes(hasContentDescription("Send"))[0].performClick()
            awaitText("Sent 1 card(s).")
        }
        assertEquals(setOf("Ana"), backend.forms.keys)
        // no WhatsApp follow-up without its consent
        assertEquals("email", String(backend.forms.getValue("Ana").getValue("channels").single().second))
        // The store lists newest first: Ana was sent, and Ben was never posted.
        assertEquals(listOf(SendStatus.SENT, SendStatus.PENDING), store.contacts.map { it.status })
    }

    @Test
    fun backendAnswersMapToChannelResults() {
        val client = BackendClient(server.url("/").toString(), "s", "Me", "Expo", "dev", "1.0", "en")
        val card = ready("Ana", 1)
        val both = listOf("email", "whatsapp")
        fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        // The top status says failed, but each channel is judged by its own field. "Sent" counts
        // for email, and WhatsApp's failure message becomes the error. The top "partial" message
        // is not used.
        answer(200, """{"status":"failed","email":"Sent","whatsapp":{"status":"failed","message":"no account"},"message":"partial"}""")
        // Only WhatsApp was requested, so a plain ok confirms WhatsApp and leaves email false.
        answer(200, """{"status":"ok"}""")
        // A top-level error with no channel fields applies its message to each requested channel,
        // joined by "; ".
        answer(200, """{"status":"error","message":"quota"}""")
        // email false gives "Email not confirmed", while WhatsApp, with no field of its own,
        // counts as sent.
        answer(200, """{"status":"ok","email":false}""")
        answer(200, "<html>oops</html>")
        // A non-2xx reply gives "HTTP " plus the code, then the message or else the whole body.
        // The 500 below has no message, so its full body is shown.
        answer(502, "Bad Gateway")
        answer(500, """{"status":"error"}""")
        assertEquals(SendResult(true, false, "WhatsApp failed: no account"), client.sendContact(card, both))
        assertEquals(SendResult(false, true, ""), client.sendContact(card, listOf("whatsapp")))
        assertEquals(SendResult(false, false, "Email failed: quota; WhatsApp failed: quota"), client.sendContact(card, both))
        assertEquals(SendResult(false, true, "Email not confirmed"), client.sendContact(card, both))
        assertEquals("Backend didn't return JSON: <html>oops</html>", client.sendContact(card, both).error)
        assertEquals("HTTP 502: Bad Gateway", client.sendContact(card, both).error)
        assertEquals("HTTP 500: {\"status\":\"error\"}", client.sendContact(card, both).error)
        // Sync-only uploads are judged by the top status alone.
        answer(200, """{"status":"SUCCESS","email":"failed"}""")
        // "queued" is not taken as confirmation.
        answer(200, """{"status":"queued"}""")
        assertEquals("", client.syncContact(card))
        assertEquals("Sync not confirmed by the backend", client.syncContact(card))
    }
}
