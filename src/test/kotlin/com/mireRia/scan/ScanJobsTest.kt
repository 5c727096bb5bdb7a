/*
 * Robolectric UI tests drive the card scanner from Home, capture generated card photos, and check
 * the contacts that end up in ContactStore: their photo files, read text, location and voice
 * notes. camera() writes photos into a new temporary folder and names that folder in a JVM system
 * property that the camera reads. Text reading runs in the background, so tests pump the UI until
 * no contact is PROCESSING. System properties outlive a test, so the @After step clears both
 * device properties before the next test runs. The microphone and the place lookup go through the
 * shadows listed in @Config.
 */
package com.mireRia.scan

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import androidx.camera.core.CameraImageSource
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.mireRia.PRIYA_BACK
import com.mireRia.PRIYA_CARD
import com.mireRia.appTest
import com.mireRia.awaitText
import com.mireRia.cardPhotos
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.host.HostPlace
import com.mireRia.host.ShadowMicrophone
import com.mireRia.host.ShadowPlaceGeocoder
import com.mireRia.model.Contact
import com.mireRia.model.OcrStatus
import com.mireRia.pumpUntil
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class, ShadowPlaceGeocoder::class])
class ScanJobsTest {
    /**
     * JUnit gives each test a fresh temporary folder, and camera() makes a new subfolder on every
     * call, so photos from an earlier capture never sit beside the current one.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access calls ContactStore.get again instead of keeping one instance for
     * the whole test.
     */
    private val store get() = ContactStore.get(app)
    /**
     * File.list returns null while the images folder does not exist yet, and orEmpty turns that
     * into an empty list.
     */
    private val images get() = File(app.filesDir, "images").list().orEmpty().toList()
    /**
     * The closing message after its leading count; tests prefix it with "1 " or "2 ".
     */
    private val saved = "card(s) saved. Reading text in the background - tap a card once it's ready to review."

    @After
    fun forgetDevice() {
        // These properties are global to the JVM, so without clearing them the next test would
        // read this test's photo folder and place.
        System.clearProperty(CameraImageSource.PROPERTY)
        System.clearProperty(HostPlace.PROPERTY)
    }

    /** Points the camera at a folder holding only a photo of [card]. */
    private fun camera(card: List<String>) =
        System.setProperty(CameraImageSource.PROPERTY, cardPhotos(tmp.newFolder(), card).path)

    /** Opens the scanner from Home and lets the camera bind. */
    private fun ComposeUiTest.openScanner(button: SemanticsMatcher = hasText("Scan cards")) {
        onNode(button).performClick()
        awaitText("Front of the card")
        letCameraBind()
    }

    private fun ComposeUiTest.letCameraBind() {
        // The condition becomes true on its sixth check (turns 1..5 fail, 6 passes), so this only
        // gives the UI a fixed number of pump turns for the camera to bind. It does not watch any
        // state.
        var turns = 0
        pumpUntil { ++turns > 5 }
    }

    private fun ComposeUiTest.capture(next: String) {
        // Each capture is confirmed by waiting for the prompt of the next step, passed in as next.
        onNodeWithContentDescription("Capture").performClick()
        awaitText(next)
    }

    /**
     * Allows up to 90 seconds because reading runs in the background. The check is also true at
     * once for an empty store.
     */
    private fun ComposeUiTest.awaitRead() =
        pumpUntil(90_000) { store.contacts.none { it.ocrStatus == OcrStatus.PROCESSING } }

    @Test
    fun scanFrontThenBackSavesTheCardWithItsTextAndPlace() {
        // Location attaching is switched on, so the saved card is expected to carry coordinates
        // and a city and country.
        SettingsStore(app).attachLocation = true
        // Both permissions start denied, so the first tap on Scan cards must show the permission
        // message instead of the scanner.
        shadowOf(app).denyPermissions(CAMERA, ACCESS_FINE_LOCATION)
        // The place property carries latitude, longitude, city and country as comma-separated
        // text. The asserts below expect the same coordinates and the same city and country.
        System.setProperty(HostPlace.PROPERTY, "19.07,72.88,Mumbai,India")
        // The last known GPS fix is set to the same coordinates as the place property.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 19.07; longitude = 72.88 },
        )
        appTest { activity ->
            onNodeWithText("Scan cards").performClick()
            awaitText("Camera permission is needed to scan cards.")
            shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION)
            // After the grant, the scanner is opened through the node described "Scan card", a
            // different entry point from the "Scan cards" text.
            openScanner(hasContentDescription("Scan card"))
            onNodeWithText("0 cards this session").assertExists()
            // the card frame's white outline at its left edge (the frame is 0.13..0.87 of the width)
            val screen = onRoot().captureToImage().toPixelMap()
            // On a screen about 430 px wide, 0.13 of the width is about x=56, where the outline's
            // red channel is near 1. At x=210, inside the frame, it is near 0.
            assertTrue(screen[56, 400].red > 0.9f && screen[210, 400].red < 0.1f)

            camera(PRIYA_CARD)
            capture("Now the back of the card")
            // single() also asserts that exactly one image file exists after the front capture.
            val front = File(app.filesDir, "images/" + images.single())
            assertTrue(front.name.startsWith("card_")) // the raw photo is gone
            // inJustDecodeBounds reads only the size, without decoding pixels. The stored front
            // must be portrait: 600..800 wide and 1100..1400 tall.
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(front.path, size)
            assertTrue(size.outWidth in 600..800 && size.outHeight in 1100..1400)
            // Waits for the "Last capture" thumbnail, so the front is fully handled before the
            // camera is pointed at the back.
            pumpUntil { onAllNodes(hasContentDescription("Last capture")).fetchSemanticsNodes().isNotEmpty() }

            camera(PRIYA_BACK)
            capture("Review card")
            // Waits on both conditions because the location can arrive apart from the finished
            // text read. Either one alone could pass while the other is still missing.
            pumpUntil(90_000) { store.contacts.single().let { it.ocrStatus != OcrStatus.PROCESSING && it.geoLat != null } }
            with(store.contacts.single()) {
                assertEquals(front.path, photoPath)
                assertTrue(File(backPhotoPath).isFile)
                assertEquals(OcrStatus.DONE, ocrStatus)
                assertEquals(
                    listOf("Priya Sharma", "Sales Director", "Acme Technologies Pvt Ltd", "priya.sharma@acme.com", "+91 98765 43210", "www.acme.com"),
                    listOf(name, title, company, email, phone, website),
                )
                // The raw text starts with a FRONT heading, and a blank line then a BACK heading
                // separate the two sides. The text is passed as the failure message.
                assertTrue(rawOcrText, rawOcrText.startsWith("FRONT\nPriya Sharma") && "\n\nBACK\nBack side" in rawOcrText)
                assertEquals(100, ocrConfidence)
                assertEquals(listOf(19.07, 72.88), listOf(geoLat, geoLng))
                assertEquals("Mumbai, India", "$city, $country")
            }
            // the open review form takes what was read and the place
            awaitText("Priya Sharma")
            awaitText("Mumbai")
            // Back from the review form returns to the scanner, whose session count now reads 1.
            activity.onBackPressed()
            awaitText("1 card this session")
            onNodeWithContentDescription("Close scanner").performClick()
            awaitText("1 $saved")
        }
    }

    @Test
    fun retakeSingleSidedAndClosingKeepTheFront() {
        // Only the camera is granted here and location attaching is never switched on.
        shadowOf(app).grantPermissions(CAMERA)
        // An empty list still gives camera() a folder holding one generated photo.
        camera(listOf())
        appTest { activity ->
            openScanner()
            capture("Now the back of the card")
            onNodeWithText("Retake front").performClick()
            awaitText("Front of the card")
            // Retake front deletes the captured front, so the images folder is empty again.
            assertTrue(images.isEmpty())

            capture("Now the back of the card")
            onNodeWithText("Single-sided").performClick()
            awaitText("Review card")
            // A single-sided card stores an empty string, not null, as its back path.
            assertEquals("", store.contacts.single().backPhotoPath)
            activity.onBackPressed()
            awaitText("1 card this session")
            // Returning from review needs the camera to bind again before the next capture.
            letCameraBind()
            capture("Now the back of the card")
            // Closing right after a front capture, with no back taken, still saves that front as a
            // second card.
            onNodeWithContentDescription("Close scanner").performClick()
            awaitText("2 $saved")
            assertEquals(2, store.contacts.size)
            assertTrue(store.contacts.all { File(it.photoPath).isFile && it.backPhotoPath.isEmpty() && it.geoLat == null })
            // Waits for both background reads to finish so they do not run on past the test.
            awaitRead()
        }
    }

    @Test
    fun cardsLeftBeingReadAreReadAtStartAndUnreadableOnesSayWhy() {
        // Takes the first photo file that cardPhotos writes into the new folder.
        val photo = File(cardPhotos(tmp.newFolder(), PRIYA_CARD), "01-photo.jpg")
        val broken = tmp.newFile("broken.jpg").apply { writeText("not a photo") }
        // Both cards are stored already PROCESSING, as if reading had been cut off. Starting the
        // app is expected to read them again.
        val named = Contact(name = "Priya S.", photoPath = photo.path, ocrStatus = OcrStatus.PROCESSING)
        val unreadable = Contact(photoPath = broken.path, ocrStatus = OcrStatus.PROCESSING)
        store.add(named)
        store.add(unreadable)
        appTest {
            // The card whose file holds text instead of an image ends with this failure message on
            // its tile.
            awaitText("Couldn't read the text - tap to fill in details")
            awaitRead()
            // The stored name is kept. The email and phone, blank before, are filled from the read
            // text.
            with(store.find(named.id)!!) {
                // only blank fields are filled; a front alone is not labelled
                assertEquals(listOf("Priya S.", "priya.sharma@acme.com", "+91 98765 43210"), listOf(name, email, phone))
                assertTrue(rawOcrText, rawOcrText.startsWith("Priya Sharma"))
                assertEquals(100, ocrConfidence)
            }
            assertEquals(OcrStatus.FAILED, store.find(unreadable.id)!!.ocrStatus)
        }
    }

    @Test
    fun visitRecordingAsksForTheMicAndIsDiscardedOrAttached() {
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        camera(listOf())
        appTest {
            openScanner()
            // Record visit is tapped without microphone permission. The message is expected once
            // the scanner is closed.
            onNodeWithText("Record visit").performClick()
            onNodeWithContentDescription("Close scanner").performClick()
            awaitText("Microphone permission is needed to record the conversation.")

            shadowOf(app).grantPermissions(RECORD_AUDIO)
            openScanner()
            onNodeWithText("Record visit").performClick()
            // idleFor moves the main looper's clock ahead 7 seconds, so the timer shows 0:07
            // without a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
            awaitText("0:07")
            // The running timer is tapped, and closing the scanner after that discards the clip.
            // The voice folder stays empty.
            onNodeWithText("0:07").performClick()
            onNodeWithContentDescription("Close scanner").performClick()
            awaitText("Recording discarded.")
            assertFalse(File(app.filesDir, "voice").list().orEmpty().any())

            openScanner()
            onNodeWithText("Record visit").performClick()
            // 65 seconds of looper time is shown as 1:05, since 65 = 60 + 5.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65))
            awaitText("1:05")
            capture("Now the back of the card")
            onNodeWithText("Single-sided").performClick()
            awaitText("Review card")
            with(store.contacts.single()) {
                // Allows up to one second beyond the 65 simulated seconds.
                assertTrue(voiceNoteDurationMs in 65_000L..66_000L)
                assertTrue(File(voiceNotePath).length() > 0)
            }
            awaitRead()
        }
    }
}
