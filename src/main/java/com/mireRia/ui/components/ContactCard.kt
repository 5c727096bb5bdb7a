/*
 * Renders one contact as a tappable list card and provides a full-width "Send all" button, plus
 * the colour and icon lookups for lead priority. ContactCard works out one state tone from the
 * contact's OCR, AI, review and send fields. It uses that tone for the left accent bar and hands
 * it to CardStateLabel, which walks the same checks in the same order to pick the status wording
 * and icon. While OCR is processing or the AI check is running, the card row gets a busy flag
 * through aiShimmer. Taps, sends and deletes are passed back through the lambdas without handling
 * them here.
 */
package com.mireRia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.model.OcrStatus
import com.mireRia.model.SendStatus
import com.mireRia.ui.theme.AppTheme
import com.mireRia.ui.theme.ExtendedColors
import com.mireRia.ui.theme.Tone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val MAX_TAG_PILLS = 3  // tags beyond this collapse into a "+N" pill

/**
 * One prospect on the contacts list. A tall accent bar in the state's colour runs down
 * the left edge; the header shows avatar · name · title/company with send and delete
 * buttons, followed by contact details, notes, coloured pills and a plain-words status
 * line at the foot.
 *
 * While OCR or the AI check is still running, a shimmer sweeps the card and the status
 * line says so.
 */
@Composable
fun ContactCard(
    contact: Contact,
    onClick: () -> Unit,
    onSend: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Computed once per composition and shared by the accent bar and CardStateLabel, so the bar
    // colour and the status line's colours always come from the same branch.
    val state = stateTone(contact, colors)

    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // IntrinsicSize.Min gives the row a definite height equal to the content column's, which
        // is what lets the accent bar's fillMaxHeight stretch down the whole card. The busy flag
        // is true for OCR PROCESSING or AI CHECKING, the same two states that put a spinner in the
        // status line.
        Row(
            Modifier.height(IntrinsicSize.Min).aiShimmer(
                contact.aiStatus == AiStatus.CHECKING || contact.ocrStatus == OcrStatus.PROCESSING,
            ),
            verticalAlignment = Alignment.Top,
        ) {
            // Tall state-coloured accent bar down the whole left edge of the card.
            Box(Modifier.width(5.dp).fillMaxHeight().background(state.accent))
            // Weight 1f gives the content everything beyond the 5dp bar. The end padding is kept
            // small because the notes surface, pill row and status line each add their own 8dp end
            // padding.
            Column(Modifier.weight(1f).padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the company when the name is blank, so a card with only a
                    // company still gets an avatar seeded from text.
                    Avatar(contact.name.ifBlank { contact.company })
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank name reads "Reading card..." only while OCR is processing; once
                        // OCR has ended in any state it becomes "(no name)".
                        Text(contact.name.ifBlank { if (contact.ocrStatus == OcrStatus.PROCESSING) "Reading card..." else "(no name)" },
                            style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Blank parts are dropped before joining, so a contact with only a company
                        // shows no dangling " · ", and with neither part the line is left out.
                        val who = listOf(contact.title, contact.company).filter { it.isNotBlank() }.joinToString(" · ")
                        if (who.isNotBlank()) Text(who, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The send button exists only when the contact reports itself ready. It uses
                    // the sent tone's colours, while delete is always present.
                    if (contact.isReadyToSend()) {
                        // One tap to send THIS one (contact.isReadyToSend() is the gate).
                        FilledTonalIconButton(
                            onClick = onSend,
                            colors = IconButtonDefaults.filledTonalIconButtonColors(
                                containerColor = colors.sent.container,
                                contentColor = colors.sent.content,
                            ),
                        ) { Icon(Icons.Filled.Send, contentDescription = "Send") }
                    }
                    IconButton(onClick = onDelete) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete")
                    }
                }

                // Quick-glance details, always visible so you don't need to open the card
                // just to see what's there.
                if (contact.hasEmail || contact.hasPhone) {
                    // The spacer sits inside the condition so a contact with neither email nor
                    // phone gets no empty gap above the notes.
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        if (contact.hasEmail) InfoLine(Icons.Filled.Email, contact.email)
                        if (contact.hasPhone) InfoLine(Icons.Filled.Phone, contact.phone)
                    }
                }
                // Whitespace-only notes count as empty, so they produce no notes box.
                if (contact.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    // 2-line cap so a long paragraph can't blow up a card's height.
                    Surface(
                        modifier = Modifier.padding(end = 8.dp),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
                            Icon(Icons.Filled.EditNote, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.width(6.dp))
                            Text(contact.notes, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Fixed gap before the pill row, which is always composed because the photo pill
                // below is unconditional.
                Spacer(Modifier.height(10.dp))

                // Coloured meta pills: lead temperature, tags, event, photos, AI and
                // channel status.
                FlowRow(
                    modifier = Modifier.padding(end = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Lead temperature; NONE shows no pill at all.
                    priorityIcon(contact.priority)?.let { ic ->
                        Pill(
                            if (contact.priority == LeadPriority.HOT) "Hot lead" else contact.priority.label,
                            priorityTone(contact.priority, colors),
                            ic,
                        )
                    }
                    for (t in contact.tags.take(MAX_TAG_PILLS)) Pill(t, colors.pending, Icons.Filled.LocalOffer)
                    // With five tags, the loop above draws the first three and this adds a single
                    // "+2" pill in the same pending tone but without an icon.
                    if (contact.tags.size > MAX_TAG_PILLS) Pill("+${contact.tags.size - MAX_TAG_PILLS}", colors.pending)
                    if (contact.eventName.isNotBlank()) Pill(contact.eventName, colors.neutral, Icons.Filled.Event)
                    // Always shown: "Front + back" when a back photo path is set, otherwise just
                    // "Front".
                    Pill(if (contact.backPhotoPath.isNotBlank()) "Front + back" else "Front", colors.neutral, Icons.Filled.Style)
                    if (contact.stallPhotoPaths.isNotEmpty()) Pill("${contact.stallPhotoPaths.size} photo(s)", colors.neutral, Icons.Filled.PhotoLibrary)
                    // Only DONE and FAILED get a pill. While CHECKING, the busy flag and the
                    // status line cover it, and any other status shows nothing.
                    when (contact.aiStatus) {
                        AiStatus.DONE -> Pill("AI checked", colors.ai, Icons.Filled.AutoAwesome)
                        AiStatus.FAILED -> Pill("AI check failed", colors.neutral, Icons.Filled.AutoAwesome)
                        else -> {}
                    }
                    // The email and WhatsApp pills appear only for channels the contact has. Each
                    // switches to the sent tone and "sent" wording independently once its own flag
                    // is set.
                    if (contact.hasEmail) Pill(if (contact.emailSent) "Email sent" else "Email",
                        if (contact.emailSent) colors.sent else colors.neutral, Icons.Filled.Email)
                    if (contact.hasPhone) Pill(if (contact.whatsappSent) "WhatsApp sent" else "WhatsApp",
                        if (contact.whatsappSent) colors.sent else colors.neutral, Icons.Filled.Forum)
                }

                Spacer(Modifier.height(10.dp))
                // Status line spelling out the card's state in colour + icon + plain words.
                CardStateLabel(contact, state)
            }
        }
    }
}

@Composable
fun SendAllButton(count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // No enabled flag is passed, so the button is clickable whatever count is, and count is
    // printed exactly as given.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondary,
            contentColor = MaterialTheme.colorScheme.onSecondary,
        ),
    ) {
        Icon(Icons.Filled.Send, null, Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text("Send all ($count)", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(6.dp))
        Text("· Email + WhatsApp", style = MaterialTheme.typography.labelMedium)
    }
}

/** Fixed colour for each lead temperature — every facet always coloured the same. */
fun priorityTone(priority: LeadPriority, colors: ExtendedColors): Tone = when (priority) {
    // The exhaustive when over LeadPriority means a new priority value will not compile until it
    // is given a tone here.
    LeadPriority.HOT -> colors.hot
    LeadPriority.WARM -> colors.warm
    LeadPriority.COLD -> colors.cold
    LeadPriority.NONE -> colors.neutral
}

/**
 * The null for NONE is the signal ContactCard uses via ?.let to draw no priority pill at all.
 */
fun priorityIcon(priority: LeadPriority): ImageVector? = when (priority) {
    LeadPriority.HOT -> Icons.Filled.LocalFireDepartment
    LeadPriority.WARM -> Icons.Filled.WbSunny
    LeadPriority.COLD -> Icons.Filled.AcUnit
    LeadPriority.NONE -> null // no badge at all
}

/** Always-visible contact detail row: tinted icon + single-line text. */
@Composable
private fun InfoLine(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.width(4.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Colour of the card's state, matching the checks in [CardStateLabel]. */
private fun stateTone(c: Contact, colors: ExtendedColors): Tone = when {
    // The first matching branch wins. A reviewed contact whose status is SENDING and has nothing
    // missing falls through to pending, while CardStateLabel says "Sending..." with a spinner.
    // Once status is SENT, the missing-field check is skipped, so a sent card stays in the sent
    // tone even if a required field is later emptied.
    c.ocrStatus == OcrStatus.PROCESSING || c.aiStatus == AiStatus.CHECKING -> colors.ai
    !c.reviewed && c.ocrStatus == OcrStatus.FAILED -> colors.failed
    !c.reviewed -> colors.review
    c.status != SendStatus.SENT && c.missingRequired().isNotEmpty() -> colors.review
    c.status == SendStatus.SENT -> colors.sent
    c.status == SendStatus.FAILED -> colors.failed
    else -> colors.pending
}

/**
 * The button-free status line on the card's foot: the exact state spelled out in
 * colour + icon + plain words. Still un-reviewed takes precedence over the
 * missing-field sentence.
 */
@Composable
private fun CardStateLabel(contact: Contact, state: Tone) {
    // The branches mirror stateTone's order, with an extra SENDING branch. A null icon marks a
    // busy state and is drawn as a spinner below.
    val (text, icon) = when {
        // Busy states show a spinner instead of an icon.
        contact.ocrStatus == OcrStatus.PROCESSING ->
            "Reading text in the background..." to null
        contact.aiStatus == AiStatus.CHECKING ->
            "AI analyzing this card..." to null
        // OCR failure outranks the plain unreviewed message.
        !contact.reviewed && contact.ocrStatus == OcrStatus.FAILED ->
            "Couldn't read the text - tap to fill in details" to Icons.Filled.ErrorOutline
        !contact.reviewed ->
            "Needs review - tap to check details" to Icons.Filled.RateReview
        // missingRequired() is evaluated once for the test and again for the text. The labels are
        // joined with ", ", so two missing labels produce one sentence listing both.
        contact.status != SendStatus.SENT && contact.missingRequired().isNotEmpty() ->
            "Missing ${contact.missingRequired().joinToString(", ")} - tap to add before sending" to
                Icons.Filled.RateReview
        contact.status == SendStatus.SENDING ->
            "Sending..." to null
        // The time is appended only for a positive sentAt, so zero or negative leaves plain
        // "Sent".
        contact.status == SendStatus.SENT ->
            "Sent" + (if (contact.sentAt > 0) " · ${formatTime(contact.sentAt)}" else "") to
                Icons.Filled.DoneAll
        // The stored error text is appended after a colon when present. Long errors are cut off by
        // the label's three-line limit.
        contact.status == SendStatus.FAILED ->
            "Failed" + (if (contact.lastError.isNotBlank()) ": ${contact.lastError}" else "") to
                Icons.Filled.ErrorOutline
        else -> "Ready to send" to Icons.Filled.Schedule
    }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
        shape = RoundedCornerShape(10.dp),
        color = state.container,
        contentColor = state.content,
    ) {
        Row(
            Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null means one of the busy branches (OCR processing, AI checking or sending). The
            // spinner takes the tone's content colour so it matches the text.
            if (icon == null) {
                CircularProgressIndicator(
                    Modifier.size(12.dp),
                    color = state.content,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(icon, null, Modifier.size(14.dp))
            }
            Spacer(Modifier.width(8.dp))
            // Three lines rather than one so a missing-field list or failure message stays
            // readable before ellipsizing.
            Text(text, style = MaterialTheme.typography.labelMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Builds a new formatter per call in the device's current default locale, giving day, short month
 * name and 24-hour time with no shared formatter state between calls.
 */
private fun formatTime(ms: Long): String =
    SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Date(ms))
