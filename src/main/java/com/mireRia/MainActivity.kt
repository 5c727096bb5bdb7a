/*
 * Hosts the Compose app: after a short timed splash, CardDropApp keeps a Screen value as state and
 * draws the main, scanner, review or detail screen from it. Each captured photo pair becomes a
 * Contact that is added to ContactStore and handed to CardScanProcessor for background text
 * reading; a running voice recording is attached to it. Saving a review goes through saveReviewed,
 * which merges the edits into the stored card and recomputes its sent flags and status before a
 * sync is scheduled. Sending runs sendContacts, which uploads at most three cards at a time
 * through sendOne. sendOne re-reads each card from the store before and after the network call, so
 * the result is applied to the card as it is at that moment. Permission launchers gate both
 * scanning and recording.
 */
package com.mireRia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.mireRia.ai.AiModelFiles
import com.mireRia.ai.CardAiVerifier
import com.mireRia.audio.VoiceRecorder
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.OcrStatus
import com.mireRia.model.SendStatus
import com.mireRia.network.BackendClient
import com.mireRia.ocr.CardScanProcessor
import com.mireRia.sync.CardSyncWorker
import com.mireRia.ui.BrandSplashScreen
import com.mireRia.ui.CardDetailScreen
import com.mireRia.ui.CardFilter
import com.mireRia.ui.CardScannerScreen
import com.mireRia.ui.MainScreen
import com.mireRia.ui.MainTab
import com.mireRia.ui.ReviewCardScreen
import com.mireRia.ui.theme.CardDropTheme
import com.mireRia.util.DeviceInfo
import com.mireRia.util.LocationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Single-Activity host. The app is a Jetpack Compose tree rooted at [CardDropApp],
 * with [CardDropTheme] wrapping it.
 *
 * [BrandSplashScreen] is shown first and then cross-fades to the app.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate() and setContent.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The tree is theme, then surface, then a cross-fade between the splash and the app.
        setContent {
            CardDropTheme {
                Surface(modifier = Modifier, color = MaterialTheme.colorScheme.background) {
                    // This is held with plain remember, not rememberSaveable, so recreating the
                    // activity sets it back to true and the splash plays again for 1100 ms.
                    var showBrandSplash by remember { mutableStateOf(true) }
                    // Keyed on Unit, so it runs once each time this content enters composition. It
                    // waits 1100 ms, then flips the flag, and Crossfade animates the change.
                    LaunchedEffect(Unit) {
                        delay(1100)
                        showBrandSplash = false
                    }
                    Crossfade(targetState = showBrandSplash, label = "splash") { splash ->
                        if (splash) {
                            BrandSplashScreen()
                        } else {
                            // CardDropApp is composed only after the splash ends, so all of its
                            // remembered state starts from that point.
                            CardDropApp()
                        }
                    }
                }
            }
        }
    }
}

/** How many cards are uploaded at the same time. */
private const val MAX_PARALLEL_UPLOADS = 3

/**
 * Holds navigation, the scan session and the user messages as Compose state. The local functions
 * below change that state, and the when block at the end draws the screen it selects.
 */
@Composable
fun CardDropApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store and settings are looked up once and kept across recompositions.
    val contactStore = remember { ContactStore.get(context) }
    val settings = remember { SettingsStore(context.applicationContext) }

    // The current screen uses plain remember, so it goes back to Main when the activity is
    // recreated. The tab and filter use rememberSaveable and survive recreation.
    var screen by remember { mutableStateOf<Screen>(Screen.Main) }
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.HOME) }
    var filter by rememberSaveable { mutableStateOf(CardFilter.ALL) }
    // Counts the cards captured since the scanner was last opened. openScanner resets it,
    // finishCapture increments it, and closeScanner reports it.
    var cardsThisSession by remember { mutableIntStateOf(0) }
    // Photo of the card just captured, shown in the scanner.
    var lastCapturedPath by remember { mutableStateOf<String?>(null) }
    // Whether a conversation recording is running.
    var visitRecording by remember { mutableStateOf(false) }
    // Text shown by the scanner, refreshed by the effect below.
    var recordingElapsed by remember { mutableStateOf("0:00") }
    // MainScreen shows both messages. They are cleared through its dismiss callbacks, and
    // openScanner also clears them.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var infoMessage by remember { mutableStateOf<String?>(null) }

    // Resume text reading for cards still pending, and tick a timer while a recording is running.
    LaunchedEffect(Unit) { CardScanProcessor.resumePending(contactStore, context) }
    // The effect restarts whenever visitRecording changes. While it is true, the elapsed time is
    // polled every 500 ms. When it turns false, the running effect is cancelled and the new one
    // skips the loop, so the text resets to "0:00".
    LaunchedEffect(visitRecording) {
        while (visitRecording) {
            recordingElapsed = VoiceRecorder.formatDuration(VoiceRecorder.elapsedMs())
            delay(500)
        }
        recordingElapsed = "0:00"
    }

    // Once permission is granted, the value returned by start() becomes visitRecording, so a
    // failed start leaves the timer off.
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            visitRecording = VoiceRecorder.start(context)
        } else {
            errorMessage = "Microphone permission is needed to record the conversation."
        }
    }

    // Handles three cases in order: a running recording is discarded rather than kept, recording
    // starts if the permission is already granted, and otherwise the permission is requested.
    val toggleVisitRecording: () -> Unit = {
        when {
            VoiceRecorder.isRecording -> {
                VoiceRecorder.cancel()
                visitRecording = false
                infoMessage = "Recording discarded."
            }
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED -> {
                visitRecording = VoiceRecorder.start(context)
                // start() returns false when the microphone couldn't be opened.
                if (!visitRecording) errorMessage = "Couldn't start recording - the microphone may be in use."
            }
            else -> micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Every scanner session starts with no front photo, a zero card count and no leftover
    // messages.
    fun openScanner() {
        errorMessage = null
        infoMessage = null
        cardsThisSession = 0
        screen = Screen.Scanner()
    }

    // Only the CAMERA grant decides the outcome here. Location permissions requested in the same
    // call can be refused without blocking the scanner.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.CAMERA] == true) {
            openScanner()
        } else {
            errorMessage = "Camera permission is needed to scan cards."
        }
    }
    // Camera is already granted when this launcher is used, so the scanner opens whatever the
    // location answer is.
    val scanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { openScanner() }

    // Example: camera granted, attachLocation on and no location permission means scanLauncher
    // asks for the two location permissions. Camera missing means a single request for camera,
    // plus location when needed.
    fun startScan() {
        val cameraGranted =
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        val needLocation = settings.attachLocation && !LocationProvider.hasPermission(context)
        if (!cameraGranted) {
            val perms = mutableListOf(Manifest.permission.CAMERA)
            if (needLocation) {
                perms += Manifest.permission.ACCESS_COARSE_LOCATION
                perms += Manifest.permission.ACCESS_FINE_LOCATION
            }
            cameraLauncher.launch(perms.toTypedArray())
        } else if (needLocation) {
            scanLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        } else {
            openScanner()
        }
    }

    // Saves a just-captured card and starts reading its text in the background.
    fun finishCapture(frontPath: String, backPath: String?): String {
        // A running recording is stopped and attached to this card.
        val voice = if (VoiceRecorder.isRecording) VoiceRecorder.stop() else null
        // This is set false even when nothing was recording, which also stops the timer effect.
        visitRecording = false
        // The card starts in PROCESSING. A missing back becomes an empty path, and no recording
        // gives an empty voice path with 0 ms. The hall is the first entry of recentHalls, or
        // empty.
        val contact = Contact(
            photoPath = frontPath,
            backPhotoPath = backPath.orEmpty(),
            ocrStatus = OcrStatus.PROCESSING,
            eventName = settings.eventName,
            assignedTo = settings.assignedTo,
            hallName = settings.recentHalls.firstOrNull().orEmpty(),
            voiceNotePath = voice?.path.orEmpty(),
            voiceNoteDurationMs = voice?.durationMs ?: 0L
        )
        // process and attachLocation receive only the id and the store, so the card must be in the
        // store before they run.
        contactStore.add(contact)
        CardScanProcessor.process(contact.id, contactStore, context)
        CardScanProcessor.attachLocation(contact.id, contactStore, context)
        // The count feeds closeScanner's message, and lastCapturedPath gives the scanner its
        // preview of the last card.
        cardsThisSession += 1
        lastCapturedPath = frontPath
        // The id is returned so openFormForCapture can open the review for this card.
        return contact.id
    }

    // Leave the review screen back to wherever it was opened from.
    fun leaveReview(review: Screen.Review) {
        // Going back to the scanner gives a fresh Scanner with no front photo pending.
        screen = when (review.origin) {
            ReviewOrigin.SCANNER -> Screen.Scanner()
            ReviewOrigin.DETAIL -> Screen.Detail(review.contactId)
            ReviewOrigin.MAIN -> Screen.Main
        }
    }

    fun openFormForCapture(frontPath: String, backPath: String?) {
        // finishCapture saves the card first. The review is tagged SCANNER, so saving or closing
        // it returns to the scanner.
        screen = Screen.Review(finishCapture(frontPath, backPath), ReviewOrigin.SCANNER)
    }

    fun closeScanner() {
        val current = screen
        // A front photo captured without a back is saved as a one-sided card instead of being
        // dropped.
        if (current is Screen.Scanner && current.frontPath != null) {
            finishCapture(current.frontPath, null)
        }
        screen = Screen.Main
        // Tell how many cards were saved and are being read in the background.
        if (cardsThisSession > 0) {
            // The pending front saved just above is already counted. Example: two full cards plus
            // one pending front gives "3 card(s)".
            infoMessage = "$cardsThisSession card(s) saved. Reading text in the background - " +
                "tap a card once it's ready to review."
        }
    }

    fun syncAll() {
        // This counts every card in the store, not only unsynced ones.
        val count = contactStore.contacts.size
        if (count == 0) {
            infoMessage = "No cards to sync yet."
            return
        }
        CardSyncWorker.syncAll(context)
        infoMessage = "Syncing $count card(s) to the server in the background."
    }

    fun send(contacts: List<Contact>) {
        // The URL is checked before the list, so a blank URL shows the error even when there is
        // nothing to send.
        if (settings.backendUrl.isBlank()) {
            errorMessage = "Set the backend URL in Settings before sending."
            return
        }
        if (contacts.isEmpty()) return
        // The job runs in the composition's scope and is cancelled if CardDropApp leaves
        // composition.
        scope.launch {
            infoMessage = "Sending ${contacts.size} card(s)..."
            val (sent, failed) = sendContacts(contacts, contactStore, settings, context)
            // Example: five cards with three sent, one failed and one no longer ready gives "Sent
            // 3, failed 1 …". The skipped card is counted in neither number.
            infoMessage = if (failed == 0) "Sent $sent card(s)." else "Sent $sent, failed $failed - check the Failed tab."
        }
    }

    // Back steps within the app; on the Home tab it's left to the system.
    BackHandler(enabled = !(screen is Screen.Main && selectedTab == MainTab.HOME)) {
        // On the scanner, Back saves any pending front first. A review returns to its origin,
        // detail goes to Main, and any other tab goes to Home.
        when (val current = screen) {
            is Screen.Scanner -> closeScanner()
            is Screen.Review -> leaveReview(current)
            is Screen.Detail -> screen = Screen.Main
            Screen.Main -> selectedTab = MainTab.HOME
        }
    }

    when (val current = screen) {
        is Screen.Main -> MainScreen(
            tab = selectedTab,
            onTabChange = { selectedTab = it },
            cardsFilter = filter,
            onCardsFilterChange = { filter = it },
            contacts = contactStore.contacts,
            settingsStore = settings,
            error = errorMessage,
            info = infoMessage,
            dismissError = { errorMessage = null },
            dismissInfo = { infoMessage = null },
            onScanClick = { startScan() },
            onContactClick = { contact ->
                // Reviewed cards whose text is read and complete open the detail page; others open the
                // edit form.
                screen = if (
                    contact.reviewed &&
                    contact.ocrStatus != OcrStatus.PROCESSING &&
                    contact.missingRequired().isEmpty()
                ) Screen.Detail(contact.id) else Screen.Review(contact.id)
            },
            onSendAll = {
                send(contactStore.contacts.filter { it.isReadyToSend() })
            },
            onSyncAll = { syncAll() },
            onSendOne = { contact -> send(listOf(contact)) },
            onDelete = { contact -> contactStore.remove(contact) },
            onSettingsSaved = {
                // Cards saved before the event name was set get it now.
                val eventName = settings.eventName
                if (eventName.isNotBlank()) {
                    // Each card with a blank event name is updated separately, and cards that
                    // already have a name are left unchanged.
                    contactStore.contacts.filter { it.eventName.isBlank() }.forEach { contact ->
                        contactStore.update(contact.copy(eventName = eventName))
                    }
                }
                // Pick up cards still waiting for their text to be read.
                CardScanProcessor.resumePending(contactStore, context)
            }
        )

        is Screen.Scanner -> CardScannerScreen(
            frontCaptured = current.frontPath != null,
            cardsCaptured = cardsThisSession,
            frontPath = current.frontPath,
            lastCapturedPath = lastCapturedPath,
            visitRecording = visitRecording,
            recordingElapsed = recordingElapsed,
            onToggleRecording = toggleVisitRecording,
            onCapture = { path ->
                val front = current.frontPath
                if (front == null) {
                    // A second capture is used as the back and opens the review via
                    // openFormForCapture.
                    screen = Screen.Scanner(frontPath = path) // front side captured, waiting for back
                } else {
                    openFormForCapture(front, path)
                }
            },
            onCaptureSingle = {
                val front = current.frontPath
                if (front != null) openFormForCapture(front, null)
            },
            onRetakeFront = {
                current.frontPath?.let { File(it).delete() }
                screen = Screen.Scanner()
            },
            onClose = { closeScanner() }
        )

        is Screen.Detail -> {
            // The card may have been deleted. Navigation happens inside an effect keyed on this
            // destination, not directly during composition, and it runs once for this destination.
            val contact = contactStore.find(current.contactId)
            if (contact == null) {
                LaunchedEffect(current) { screen = Screen.Main }
            } else {
                // On delete, the scanner preview is cleared if it pointed at this card's photo.
                CardDetailScreen(
                    contact = contact,
                    eventName = settings.eventName,
                    onEdit = { screen = Screen.Review(contact.id, ReviewOrigin.DETAIL) },
                    onClose = { screen = Screen.Main },
                    onResend = { send(listOf(contact)) },
                    onDelete = {
                        contactStore.remove(contact)
                        if (lastCapturedPath == contact.photoPath) lastCapturedPath = null
                        screen = Screen.Main
                    }
                )
            }
        }

        is Screen.Review -> {
            // A missing card leaves the review the same way detail does, returning to wherever the
            // review was opened from.
            val contact = contactStore.find(current.contactId)
            if (contact == null) {
                LaunchedEffect(current) { leaveReview(current) }
            } else key(current.contactId) {
                // The AI verifier is only used when the selected model is ready.
                val verifier = if (AiModelFiles.selectedIsReady(context)) CardAiVerifier.get(context) else null
                // Because this sits inside key(current.contactId), the form's remembered state is
                // dropped when the reviewed card changes. On save, saveReviewed writes the merged
                // card before syncCard is scheduled for its id.
                ReviewCardScreen(
                    contact = contact,
                    eventName = settings.eventName,
                    assignedTo = settings.assignedTo,
                    halls = settings.recentHalls,
                    tags = settings.recentTags,
                    verifier = verifier,
                    onDelete = {
                        contactStore.remove(contact)
                        if (lastCapturedPath == contact.photoPath) lastCapturedPath = null
                        leaveReview(current)
                    },
                    onSave = { edited ->
                        saveReviewed(contactStore, edited)
                        CardSyncWorker.syncCard(context, edited.id)
                        settings.rememberTagsUsed(edited.tags)
                        settings.rememberHallUsed(edited.hallName)
                        leaveReview(current)
                    },
                    onClose = { leaveReview(current) }
                )
            }
        }
    }
}

/**
 * Re-reads the stored card and copies the edited fields onto it, instead of storing the edited
 * copy as it is. Fields not listed here, such as the photo, OCR status, sentAt and lastError, keep
 * their stored values. If the card is gone, nothing is written.
 */
private fun saveReviewed(contactStore: ContactStore, edited: Contact) {
    val current = contactStore.find(edited.id) ?: return
    // A channel stays marked as sent only while its address is unchanged.
    val emailChanged = !current.email.equals(edited.email, ignoreCase = true)
    val phoneChanged = current.phone != edited.phone
    // Once true, the flag stays true. Otherwise it is true only when one of these six fields
    // differs; edits to notes or linkedin, for example, do not set it.
    val fieldsChanged = current.manuallyEdited || listOf(
        current.name to edited.name,
        current.title to edited.title,
        current.company to edited.company,
        current.email to edited.email,
        current.phone to edited.phone,
        current.website to edited.website
    ).any { (before, after) -> before != after }
    val merged = current.copy(
        name = edited.name,
        company = edited.company,
        title = edited.title,
        email = edited.email,
        phone = edited.phone,
        website = edited.website,
        linkedin = edited.linkedin,
        department = edited.department,
        notes = edited.notes,
        eventName = edited.eventName,
        stallNumber = edited.stallNumber,
        hallName = edited.hallName,
        city = edited.city,
        country = edited.country,
        productInterest = edited.productInterest,
        followUpDate = edited.followUpDate,
        assignedTo = edited.assignedTo,
        nextAction = edited.nextAction,
        voiceNotePath = edited.voiceNotePath,
        voiceNoteDurationMs = edited.voiceNoteDurationMs,
        voiceSummary = edited.voiceSummary,
        useCase = edited.useCase,
        consentEmail = edited.consentEmail,
        consentWhatsapp = edited.consentWhatsapp,
        manuallyEdited = fieldsChanged,
        priority = edited.priority,
        stallPhotoPaths = edited.stallPhotoPaths,
        tags = edited.tags,
        reviewed = true,
        // An edited copy still marked CHECKING keeps the stored AI result.
        aiStatus = if (edited.aiStatus == AiStatus.CHECKING) current.aiStatus else edited.aiStatus,
        aiSummary = if (edited.aiStatus == AiStatus.CHECKING) current.aiSummary else edited.aiSummary,
        emailSent = current.emailSent && !emailChanged,
        whatsappSent = current.whatsappSent && !phoneChanged
    )
    // An upload in progress keeps SENDING. A card with no pending channels and at least one
    // channel sent becomes SENT. A card that was SENT but now has pending channels drops to
    // PENDING. Example: changing a sent email clears emailSent; if that leaves a channel pending,
    // the card drops to PENDING.
    contactStore.update(
        merged.copy(
            status = when {
                merged.status == SendStatus.SENDING -> SendStatus.SENDING
                merged.pendingChannels().isEmpty() && (merged.emailSent || merged.whatsappSent) -> SendStatus.SENT
                merged.status == SendStatus.SENT -> SendStatus.PENDING // new address: needs resend
                else -> merged.status
            }
        )
    )
}

/**
 * Uploads [contacts] to the backend, a few at a time, and returns (sent, failed). Cards that are
 * no longer sendable count as neither.
 */
private suspend fun sendContacts(
    contacts: List<Contact>,
    contactStore: ContactStore,
    settingsStore: SettingsStore,
    context: Context
): Pair<Int, Int> {
    // One client is built per batch from the current settings and shared by every upload in it.
    val client = BackendClient(
        settingsStore.backendUrl,
        settingsStore.sharedSecret,
        settingsStore.senderName,
        settingsStore.eventName,
        DeviceInfo.deviceId(context),
        DeviceInfo.appVersion(),
        DeviceInfo.language()
    )
    // Every card gets its coroutine at once, but at most three are inside sendOne at a time. With
    // 10 cards, three run and the next starts as soon as one finishes.
    val uploads = Semaphore(MAX_PARALLEL_UPLOADS)
    // coroutineScope waits for all uploads. An exception thrown by one cancels the others and
    // propagates to send.
    val results = coroutineScope {
        contacts.map { contact ->
            async { uploads.withPermit { sendOne(contact, contactStore, client) } }
        }.awaitAll()
    }
    // Null results, meaning cards that were skipped, are left out of both counts.
    return results.count { it == true } to results.count { it == false }
}

/** Returns true if sent, false if failed, or null if the card is gone or no longer ready to send. */
private suspend fun sendOne(queued: Contact, contactStore: ContactStore, client: BackendClient): Boolean? {
    // The queued copy may be stale, so the card is looked up again and skipped if it is gone or no
    // longer ready to send.
    val contact = contactStore.find(queued.id) ?: return null
    if (!contact.isReadyToSend()) return null
    // Only the channels still pending are sent.
    val channels = contact.pendingChannels()
    // The card is marked SENDING before the network call, so saveReviewed keeps that status while
    // the upload runs.
    contactStore.update(contact.copy(status = SendStatus.SENDING))
    // The network call runs on the IO dispatcher.
    val result = withContext(Dispatchers.IO) { client.sendContact(contact, channels) }
    // The card may have been edited meanwhile; a channel only counts as sent for the address that was sent.
    val contactNow = contactStore.find(contact.id) ?: return null
    // Flags are only ever set here, never cleared. A confirmed channel counts only if its address
    // is unchanged. Example: if the email was edited during the upload, the backend's emailSent is
    // ignored.
    val updated = contactNow.copy(
        emailSent = contactNow.emailSent || (result.emailSent && contactNow.email == contact.email),
        whatsappSent = contactNow.whatsappSent || (result.whatsappSent && contactNow.phone == contact.phone)
    )
    // When complete, the card becomes SENT, its error is cleared and sentAt is set to now.
    // Otherwise it becomes FAILED with the backend's error or a fallback message, and its previous
    // sentAt is kept.
    val complete = updated.pendingChannels().isEmpty()
    contactStore.update(
        updated.copy(
            status = if (complete) SendStatus.SENT else SendStatus.FAILED,
            lastError = if (complete) "" else result.error.ifBlank { "Not confirmed by the backend" },
            sentAt = if (complete) System.currentTimeMillis() else contactNow.sentAt
        )
    )
    // A card with some channels still pending returns false, so it counts as failed.
    return complete
}
