/*
 * Builds the settings screen with Jetpack Compose: text fields and a location switch, a read-only
 * backend notice, and an on-device AI model panel. Expo name, hall, sender, assignee and the
 * location flag live in local MutableState holders seeded once from SettingsStore. persistSettings
 * writes them back, either from either Save button through saveWithConfirmation or when the screen
 * leaves composition. AiModelSection is separate: it writes the model choice, auto-check and
 * Wi-Fi-only options to the store as soon as they change. It also polls an AiModelDownloader to
 * choose what the download area shows.
 */
package com.mireRia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentInd
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mireRia.ai.AiModel
import com.mireRia.ai.AiModelDownloader
import com.mireRia.ai.AiModelFiles
import com.mireRia.data.SettingsStore
import com.mireRia.ui.components.InlineNotice
import com.mireRia.ui.components.SectionCard
import com.mireRia.ui.components.TabTopBar
import com.mireRia.ui.components.fieldShape
import com.mireRia.ui.theme.AppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Settings screen: the current expo, the rep's details, the backend endpoint and the
 * on-device AI model. Saving writes the fields to the store and calls [onSaved].
 */
@Composable
fun SettingsScreen(store: SettingsStore, onSaved: () -> Unit) {
    // Read once per composition and shared by every card below, so a theme change recolours the
    // whole screen on the next recomposition.
    val colors = AppTheme.colors
    // Seed the hall field with the most recently used hall.
    val hall = remember { mutableStateOf(store.recentHalls.firstOrNull().orEmpty()) }
    // These holders are remembered with no key, so edits survive recomposition but are seeded
    // afresh from the store each time the screen re-enters composition.
    val senderName = remember { mutableStateOf(store.senderName) }
    val eventName = remember { mutableStateOf(store.eventName) }
    val assignedTo = remember { mutableStateOf(store.assignedTo) }
    val attachLocation = remember { mutableStateOf(store.attachLocation) }
    // Feedback for explicit saves.
    val snackbarHostState = remember { SnackbarHostState() }
    // Tied to this screen's composition, so a snackbar launched here is cancelled when the screen
    // is left.
    val scope = rememberCoroutineScope()
    // Persist whenever the screen leaves composition, not only when Save is pressed.
    DisposableEffect(Unit) {
        // PersistOnDispose receives the MutableState holders, not their values, so it stores what the
        // fields hold when the screen is disposed rather than what they held at first
        // composition. Leaving the screen saves edits even if Save was never pressed.
        PersistOnDispose(store, onSaved, hall, senderName, eventName, assignedTo, attachLocation)
    }
    // Scaffold's inner padding goes on before the scroll modifier, keeping content clear of the
    // top bar; the 16dp after it pads inside the scrolling area.
    Scaffold(
        topBar = {
            TabTopBar(title = "Settings") {
                // This top-bar button and the bottom Save button take the same path, so both save
                // and show the same confirmation.
                TextButton(onClick = { saveWithConfirmation(scope, store, onSaved, hall, senderName, eventName, assignedTo, attachLocation, snackbarHostState) }) {
                    Text("Save", fontWeight = FontWeight.SemiBold)
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each field's onValueChange writes straight into its holder, which is what both save
            // paths later read.
            SectionCard(
                title = "Current expo",
                icon = Icons.Filled.Storefront,
                tint = colors.warm,
                subtitle = "Filled in automatically on every card you scan",
            ) {
                SettingsField(
                    value = eventName.value,
                    onValueChange = { eventName.value = it },
                    label = "Expo name",
                    icon = Icons.Filled.Event,
                )
                // The hall is edited as free text here; persistSettings hands it to
                // rememberHallUsed rather than setting a field, and the next visit seeds from the
                // first recent hall.
                SettingsField(
                    value = hall.value,
                    onValueChange = { hall.value = it },
                    label = "Current hall",
                    icon = Icons.Filled.MeetingRoom,
                )
                Text(
                    "Set this once before the event. Cards already scanned without an expo name get it when you save. You can still change it for a single card on its review screen.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            SectionCard(
                title = "Your details",
                icon = Icons.Filled.Person,
                tint = colors.navy,
                subtitle = "Used in the follow-up messages",
            ) {
                // Trimmed on save, so stray spaces typed around the name are not stored.
                SettingsField(
                    value = senderName.value,
                    onValueChange = { senderName.value = it },
                    label = "Your name",
                    icon = Icons.Filled.Person,
                )
                SettingsField(
                    value = assignedTo.value,
                    onValueChange = { assignedTo.value = it },
                    label = "Assigned to (rep who follows up)",
                    icon = Icons.Filled.AssignmentInd,
                )
                // The weighted column takes all width the switch leaves, so long explanatory text
                // wraps instead of pushing the switch off screen.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text("Attach location to each card", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            // Spells out the card-level field names the location is saved under.
                            "Saves GPS coordinates plus the city and country (geo_lat, geo_lng, city, country). Needs location permission; cards still save without it.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Flipping the switch only changes local state; the store sees it on the next
                    // save or when the screen is disposed.
                    Switch(
                        checked = attachLocation.value,
                        onCheckedChange = { attachLocation.value = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = colors.brand.accent),
                    )
                }
            }

            // Nothing in this card is editable, so it has no state and nothing here is saved.
            SectionCard(
                title = "Backend API",
                icon = Icons.Filled.Cloud,
                tint = colors.pending,
                subtitle = "Sends the email and WhatsApp message",
            ) {
                Text(
                    "Each card is POSTed here as multipart/form-data (details, expo notes and photos). See \"Backend API contract\" in DEVELOPMENT.md.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Fixed at build time and shown read-only; to change it, edit network/ApiConfig.kt and rebuild.
                InlineNotice(
                    "https://backend.example/cards/send/",
                    colors.pending,
                    Icons.Filled.Link,
                )
                Text(
                    "Hardcoded in network/ApiConfig.kt (HOST, SEND_CARD_PATH, SHARED_SECRET) - change it there and rebuild.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The model is chosen and downloaded from here.
            SectionCard(
                title = "On-device AI check",
                icon = Icons.Filled.AutoAwesome,
                tint = colors.ai,
                subtitle = "Open-weight models, running on this phone",
            ) {
                // Its options reach the store directly from their own handlers, so neither Save
                // button nor the dispose path covers them.
                AiModelSection(store)
            }

            // Full width and 52dp tall, placed after the AI card as the last item in the scroll.
            Button(
                onClick = { saveWithConfirmation(scope, store, onSaved, hall, senderName, eventName, assignedTo, attachLocation, snackbarHostState) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Icon(Icons.Filled.Check, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Save", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Write every settings field back to the store, then call onSaved. Shared by both save paths. */
internal fun persistSettings(
    settingsStore: SettingsStore, onSaved: () -> Unit,
    hallName: MutableState<String>, senderName: MutableState<String>,
    eventName: MutableState<String>, assignedTo: MutableState<String>, attachLocation: MutableState<Boolean>,
) {
    // The hall text is passed on as typed, while the three string fields below are trimmed; an
    // empty hall still reaches rememberHallUsed.
    settingsStore.rememberHallUsed(hallName.value)
    settingsStore.senderName = senderName.value.trim()
    settingsStore.eventName = eventName.value.trim()
    settingsStore.assignedTo = assignedTo.value.trim()
    settingsStore.attachLocation = attachLocation.value
    // Called only after every field is written, so anything onSaved reads from the store already
    // has the new values.
    onSaved()
}

/** The Save button path: persist, then confirm with a snackbar. */
private fun saveWithConfirmation(
    scope: CoroutineScope,
    store: SettingsStore, onSaved: () -> Unit,
    hall: MutableState<String>, senderName: MutableState<String>,
    eventName: MutableState<String>, assignedTo: MutableState<String>, attachLocation: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // Persisting runs synchronously in the click handler; only the snackbar is deferred.
    persistSettings(store, onSaved, hall, senderName, eventName, assignedTo, attachLocation)
    // showSnackbar suspends until the message is dismissed, so it needs a coroutine rather than a
    // direct call from the click handler.
    scope.launch { snackbarHostState.showSnackbar("Settings saved") }
}

/**
 * Shared single-line text field for every free-text setting, with a full-width layout, the shared
 * field shape and a decorative leading icon.
 */
@Composable
private fun SettingsField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.secondary) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = fieldShape,
    )
}

// region On-device AI

@Composable
private fun AiModelSection(store: SettingsStore) {
    val context = LocalContext.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // The stored id is mapped to an AiModel once; later changes go through the selection handlers,
    // which update this and the store together.
    var selected by remember { mutableStateOf(AiModel.fromId(store.aiModelId)) }
    // Keyed on the selection so switching models swaps the download target and state.
    val model = selected
    // remember(selected) builds a new downloader for each chosen model, so status and actions
    // below always concern the model currently picked.
    val downloader = remember(selected) { AiModelDownloader(context, model) }
    // Kept as a holder, not only a delegate, so deleteAiModel can be handed it and update the
    // status the when-block reads.
    val stateHolder = remember(selected) { mutableStateOf(downloader.state()) }
    var state by stateHolder
    // Neither option is keyed on the model, so they keep their values when the selection changes.
    var autoCheck by remember { mutableStateOf(store.aiAutoCheck) }
    var wifiOnly by remember { mutableStateOf(store.aiWifiOnly) }

    // Polls the downloader once a second while the screen is open.
    LaunchedEffect(selected) {
        // The loop never ends by itself; delay is a cancellation point, so the loop stops when the
        // selection changes or the screen is left, and the LaunchedEffect restarts it for the new
        // downloader.
        while (true) {
            state = downloader.state()
            delay(1_000)
        }
    }

    Text(
        "Runs entirely on this phone - no internet needed once downloaded. " +
            "After a card's text is read, it corrects OCR mistakes before you review.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // --- Model selection -------------------------------------------------------------
    for (option in AiModel.values()) {
        // Compared against the remembered selection, so exactly one option renders as selected.
        val isSelected = option == selected
        // A clickable Surface gives each option a pressed state and ripple.
        Surface(
            onClick = {
                selected = option
                store.aiModelId = option.id
                scope.launch { startModelDownloadIfNeeded(context) }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = fieldShape,
            color = if (isSelected) colors.ai.container else MaterialTheme.colorScheme.surface,
            contentColor = if (isSelected) colors.ai.content else MaterialTheme.colorScheme.onSurface,
            border = BorderStroke(1.dp, if (isSelected) colors.ai.accent else MaterialTheme.colorScheme.outlineVariant),
        ) {
            Row(
                modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Runs the same three steps as the Surface's onClick, so tapping the radio or
                // anywhere on the row behaves alike.
                RadioButton(
                    selected = isSelected,
                    onClick = {
                        selected = option
                        store.aiModelId = option.id
                        scope.launch { startModelDownloadIfNeeded(context) }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = colors.ai.accent),
                )
                Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                    // Name and size label are joined on one line, for example "Name · 1.5 GB" when
                    // sizeLabel holds that text.
                    Text("${option.displayName} · ${option.sizeLabel}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    // The selected card fills with the AI colour, so its caption has to move
                    // onto that colour's content too, or it vanishes into the background.
                    Text(
                        option.summary,
                        color = if (isSelected) colors.ai.content else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Checked per option on every recomposition and independent of the polled state,
                // so every model already on disk shows the tick, not only the selected one.
                if (AiModelFiles.isReady(context, option)) {
                    Icon(Icons.Filled.CheckCircle, "Downloaded", tint = colors.sent.accent, modifier = Modifier.size(20.dp))
                }
            }
        }
    }

    // The Downloading and Failed branches need the smart-cast value s; Ready and NotDownloaded are
    // compared by equality.
    when (val s = state) {
        AiModelDownloader.State.Ready -> {
            InlineNotice(
                "${model.displayName} is downloaded and ready",
                colors.sent,
                Icons.Filled.CheckCircle,
            )

            // Only offered once the model is downloaded.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text("Check new cards automatically", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "One card at a time, in the background",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Stored immediately on toggle, unlike the text fields above, and shown only while
                // the selected model is Ready.
                Switch(
                    checked = autoCheck,
                    onCheckedChange = { autoCheck = it; store.aiAutoCheck = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = colors.ai.accent),
                )
            }

            // Deletion runs in a coroutine from this screen's scope; the holder is passed in so
            // the panel can leave the Ready branch without waiting for the next poll.
            OutlinedButton(
                onClick = { scope.launch { deleteAiModel(context, downloader, stateHolder) } },
                shape = fieldShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Delete ${model.displayName} (frees ${model.sizeLabel})") }
        }

        is AiModelDownloader.State.Downloading -> {
            // Example: 750,000,000 of 1,500,000,000 bytes gives 0.5; coerceIn keeps the bar
            // between empty and full if the downloaded count ever exceeds the total.
            val fraction = (s.downloadedBytes.toFloat() / s.totalBytes).coerceIn(0f, 1f)
            LinearProgressIndicator(
                progress = { fraction },
                modifier = Modifier.fillMaxWidth().height(8.dp),
                color = colors.ai.accent,
                trackColor = colors.ai.container,
                strokeCap = StrokeCap.Round,
            )
            // Example: at fraction 0.5 the line reads "Downloading 50% · 0.75 GB of 1.50 GB";
            // toInt truncates, so 0.999 shows 99%. While paused, the Wi-Fi wording comes from the
            // current wifiOnly value.
            Text(
                if (s.paused) "Paused - waiting for ${if (wifiOnly) "Wi-Fi" else "a connection"} (${gb(s.downloadedBytes)} of ${gb(s.totalBytes)})"
                else "Downloading ${(fraction * 100).toInt()}% · ${gb(s.downloadedBytes)} of ${gb(s.totalBytes)} · you can leave this screen",
                style = MaterialTheme.typography.bodySmall,
            )
            // The state is re-read straight after cancelling so the panel switches branch at once
            // instead of after up to a second of polling.
            TextButton(onClick = { downloader.cancelAndDelete(); state = downloader.state() }) { Text("Cancel") }
        }

        is AiModelDownloader.State.Failed, AiModelDownloader.State.NotDownloaded -> {
            // Failed and NotDownloaded share this branch, so the error text is the only part that
            // differs between them besides the button label.
            if (s is AiModelDownloader.State.Failed) {
                Text(s.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Stored immediately, and read when the download button is pressed, so the next
                // start uses the current choice.
                Checkbox(
                    checked = wifiOnly,
                    onCheckedChange = { wifiOnly = it; store.aiWifiOnly = it },
                    colors = CheckboxDefaults.colors(checkedColor = colors.ai.accent),
                )
                Text("Download over Wi-Fi only", style = MaterialTheme.typography.bodyMedium)
            }
            // As with Cancel, the state is read right after start so the progress view appears
            // without waiting for the poll.
            Button(
                onClick = { downloader.start(wifiOnly); state = downloader.state() },
                shape = fieldShape,
                colors = ButtonDefaults.buttonColors(containerColor = colors.ai.accent),
            ) {
                Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // A failed download offers a retry; otherwise the label names the model and its
                // size.
                Text(if (s is AiModelDownloader.State.Failed) "Retry download" else "Download ${model.displayName} (${model.sizeLabel})")
            }
        }
    }
}

/**
 * Uses decimal gigabytes and two decimals, so 1,500,000,000 bytes gives "1.50 GB"; Locale.US fixes
 * the decimal point regardless of the device locale.
 */
private fun gb(bytes: Long): String = String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000.0)
// endregion
