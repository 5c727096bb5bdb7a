/*
 * Renders the app's home screen as one lazy list: a header with animated gradient, a shine band, a
 * pulsing logo and four stats, then optional error and info banners, scan and send-all tiles, four
 * status tiles and up to RECENT_COUNT recent contact cards. HomeScreen keeps no data of its own;
 * everything it shows comes from its parameters, and every tap goes back out through the callback
 * lambdas. All counts are recomputed from the contacts list on each recomposition. HeaderStat and
 * StatusTile both show their numbers through animatedCount, so each count rises from zero the
 * first time it appears.
 */
package com.mireRia.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireRia.R
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.OcrStatus
import com.mireRia.ui.components.ContactCard
import com.mireRia.ui.components.EmptyState
import com.mireRia.ui.components.IconBadge
import com.mireRia.ui.components.MessageBanner
import com.mireRia.ui.components.SectionHeader
import com.mireRia.ui.theme.AppTheme
import com.mireRia.ui.theme.BrandNavy
import com.mireRia.ui.theme.BrandTeal
import com.mireRia.ui.theme.OnBrandTeal

/**
 * Caps the recent list and decides whether the "See all" label appears; with 7 contacts, 5 cards
 * show and the label reads "See all (7)", while exactly 5 contacts gives no label.
 */
private const val RECENT_COUNT = 5

/**
 * Home screen: gradient header, the scan / send-all action tiles, the status
 * tiles and a short list of the most recent cards.
 */
@Composable
fun HomeScreen(
    contacts: List<Contact>,
    eventName: String,
    senderName: String,
    errorMessage: String?,
    infoMessage: String?,
    dismissError: () -> Unit,
    dismissInfo: () -> Unit,
    onScanClick: () -> Unit,
    onSendAll: () -> Unit,
    onOpenCards: (CardFilter) -> Unit,
    onOpenSearch: () -> Unit,
    onContactClick: (Contact) -> Unit,
    onSendOne: (Contact) -> Unit,
    onDelete: (Contact) -> Unit,
) {
    val colors = AppTheme.colors
    // Drives the send tile's title, subtitle, icon and enabled flag, so the tile changes as soon
    // as a contact becomes ready or is sent.
    val readyCount = contacts.count { it.isReadyToSend() }

    // Each section is its own item, so a banner can appear or vanish without rebuilding the rest;
    // the bottom padding keeps the last card off the screen edge.
    LazyColumn(androidx.compose.ui.Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            HomeHeader(
                contacts = contacts,
                eventName = eventName,
                senderName = senderName,
                onOpenSearch = onOpenSearch,
            )
        }

        // Only a null message hides a banner; an empty string still shows one.
        if (errorMessage != null) item {
            MessageBanner(errorMessage, colors.failed, Icons.Filled.ErrorOutline, dismissError, androidx.compose.ui.Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
        }
        if (infoMessage != null) item {
            MessageBanner(infoMessage, colors.pending, Icons.Filled.Info, dismissInfo, androidx.compose.ui.Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
        }

        // Scan and send-all actions side by side at equal height.
        item {
            // IntrinsicSize.Min together with fillMaxHeight on both tiles makes each tile as tall
            // as the taller one, even when the subtitles wrap to different line counts.
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp).height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only this tile passes scanning = true, so only it draws the moving highlight
                // line.
                ActionTile(
                    title = "Scan cards",
                    subtitle = "Front & back, then fill the form",
                    icon = Icons.Filled.DocumentScanner,
                    container = BrandTeal, content = OnBrandTeal,
                    enabled = true, onClick = onScanClick,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    scanning = true,
                )
                // With readyCount 0 the card is disabled, so onSendAll cannot fire and the faded
                // colors apply; with 3 ready it reads "Send all" and "3 ready · Email + WhatsApp".
                ActionTile(
                    title = if (readyCount > 0) "Send all" else "All caught up",
                    subtitle = if (readyCount > 0) "$readyCount ready · Email + WhatsApp" else "Nothing waiting to send",
                    icon = if (readyCount > 0) Icons.Filled.Send else Icons.Filled.DoneAll,
                    container = BrandNavy, content = Color.White,
                    enabled = readyCount > 0, onClick = onSendAll,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }

        item { Spacer(Modifier.height(16.dp)) }

        // Status tiles count contacts with the CardFilter predicates and open
        // the card list with that filter.
        item {
            // Each of the four counts is computed on its own over the whole list, so nothing here
            // makes them add up to contacts.size.
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    StatusTile(CardFilter.TO_REVIEW, contacts.count { CardFilter.TO_REVIEW.matches(it) }, onOpenCards, Modifier.weight(1f))
                    StatusTile(CardFilter.PENDING, contacts.count { CardFilter.PENDING.matches(it) }, onOpenCards, Modifier.weight(1f))
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    StatusTile(CardFilter.SENT, contacts.count { CardFilter.SENT.matches(it) }, onOpenCards, Modifier.weight(1f))
                    StatusTile(CardFilter.FAILED, contacts.count { CardFilter.FAILED.matches(it) }, onOpenCards, Modifier.weight(1f))
                }
            }
        }

        item {
            // Stays null while the list fits in the preview (size at most RECENT_COUNT), and
            // SectionHeader is given null in that case.
            val countLabel = if (contacts.size > RECENT_COUNT) "See all (${contacts.size})" else null
            // The trailing lambda opens the full card list with no filter.
            SectionHeader("Recent cards", countLabel) { onOpenCards(CardFilter.ALL) }
        }
        if (contacts.isEmpty()) {
            item {
                EmptyState(
                    Icons.Filled.DocumentScanner,
                    colors.brand,
                    "No cards yet",
                    "Tap \"Scan cards\" and line each card up inside the frame. Front, back, then the form - and straight on to the next card.",
                )
            }
        } else {
            // take keeps the first RECENT_COUNT entries in the order the caller supplies. Keying
            // by id keeps each row's state attached to its contact when the list changes, and ids
            // must be unique because a LazyColumn rejects duplicate keys.
            items(contacts.take(RECENT_COUNT), key = { it.id }) { contact ->
                ContactCard(
                    contact = contact,
                    onClick = { onContactClick(contact) },
                    onSend = { onSendOne(contact) },
                    onDelete = { onDelete(contact) },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
        }
    }
}

@Composable
private fun HomeHeader(
    contacts: List<Contact>,
    eventName: String,
    senderName: String,
    onOpenSearch: () -> Unit,
) {
    // The gradient needs at least one color, since first() and last() throw on an empty list; a
    // one-color list gives a flat header.
    val headerGradient = AppTheme.colors.headerGradient
    // One transition drives all three header animations, so they share a single clock for the
    // lifetime of the header.
    val transition = rememberInfiniteTransition(label = "header")
    // Scales the logo box between 95% and 105% over 2.2 s, then eases back the other way.
    val pulse by transition.animateFloat(
        initialValue = 0.95f, targetValue = 1.05f,
        animationSpec = infiniteRepeatable(tween(2_200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "pulse",
    )

    // Moves the gradient's end point to stretch and tilt the bands: its x goes from 500 px at
    // drift 0 to 1800 px at drift 1 (1150 px at 0.5) over 9 s, then reverses.
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(9_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "drift",
    )
    // Waits 800 ms, runs from 0 to 1 over 5.2 s, then jumps back to 0 instead of reversing, so the
    // shine always crosses in the same direction.
    val sweep by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(5_200, delayMillis = 800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep",
    )

    // The first color is repeated as the last stop so both ends of the gradient match. Clipping
    // before the background rounds only the bottom corners and also clips the sweeping shine band.
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 28.dp, bottomStart = 28.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(headerGradient.first(), headerGradient.last(), headerGradient.first()),
                    start = Offset(0f, 0f),
                    end = Offset(500f + drift * 1300f, 1500f),
                ),
            )
            .padding(start = 20.dp, top = 16.dp, end = 8.dp, bottom = 20.dp),
    ) {
        // Shifts the shine band sideways in pixels: translationX runs from -260 at sweep 0 to
        // width + 260 at sweep 1, so a 1080 px header moves it from -260 to 1340. Because this is
        // done in graphicsLayer, it only redraws and never triggers relayout.
        Box(
            Modifier.matchParentSize()
                .graphicsLayer { translationX = sweep * (size.width + 520f) - 260f }
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, Color.White.copy(alpha = 0.12f), Color.Transparent),
                    ),
                ),
        )
        // Declared after the shine band, so the text and stats are drawn on top of it.
        Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The pulse scale is applied in graphicsLayer, so the box keeps its 46 dp layout slot
            // and neighboring text never shifts.
            Box(
                Modifier.size(46.dp)
                    .graphicsLayer { scaleX = pulse; scaleY = pulse }
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) { Image(painterResource(R.drawable.ic_splash_logo), null, Modifier.size(38.dp)) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("MireRia", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = Color.White)
                // substringBefore(' ') keeps only the text before the first space; a name with no
                // space is used whole.
                Text(
                    text = if (senderName.isNotBlank()) "Welcome back, ${senderName.substringBefore(' ')}" else "Scan cards. Follow up faster.",
                    style = MaterialTheme.typography.labelLarge,
                    color = Color.White.copy(alpha = 0.85f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            IconButton(onClick = onOpenSearch) {
                Icon(Icons.Filled.Search, "Search", tint = Color.White)
            }
        }
        Spacer(Modifier.height(10.dp))
        // A blank event name shows the Settings prompt instead.
        Text(
            eventName.ifBlank { "Set your expo name in Settings" },
            style = MaterialTheme.typography.bodyMedium,
            color = Color.White.copy(alpha = 0.80f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Four header stats in equal-width columns.
        Spacer(Modifier.height(16.dp))
        // IntrinsicSize.Min with fillMaxHeight inside HeaderStat gives all four stat boxes the
        // height of the tallest one.
        Row(
            Modifier.fillMaxWidth().padding(end = 12.dp).height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            HeaderStat(Icons.Filled.Badge, contacts.size, "Scanned", Modifier.weight(1f))
            HeaderStat(Icons.Filled.Email, contacts.count { it.emailSent }, "Emails", Modifier.weight(1f))
            HeaderStat(Icons.Filled.Forum, contacts.count { it.whatsappSent }, "WhatsApp", Modifier.weight(1f))
            // A contact that is both in OCR processing and in an AI check is counted once, because
            // the two conditions are joined with or.
            HeaderStat(
                Icons.Filled.AutoAwesome,
                contacts.count { it.ocrStatus == OcrStatus.PROCESSING || it.aiStatus == AiStatus.CHECKING },
                "Processing", Modifier.weight(1f),
            )
        }
        }
    }
}

/**
 * Shows one header stat: an icon, a count that animates up, and a one-line label. It fills the
 * row's height so all four boxes line up, using translucent white on the gradient.
 */
@Composable
private fun HeaderStat(icon: ImageVector, count: Int, label: String, modifier: Modifier) {
    Surface(
        modifier.fillMaxHeight(), RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.16f), contentColor = Color.White,
    ) {
        Column(
            Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, null, tint = Color.White.copy(alpha = 0.9f), modifier = Modifier.size(18.dp))
            Spacer(Modifier.height(4.dp))
            // The displayed number comes from animatedCount, so it climbs from 0 on first display
            // and animates to any later value.
            Text(animatedCount(count).toString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(label, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(alpha = 0.85f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Counts up from 0 to [target] the first time the value is shown. */
@Composable
private fun animatedCount(target: Int): Int {
    // start is false on the first composition, so the first target is 0. LaunchedEffect then sets
    // it to true, which animates from 0 to target over 900 ms. Later changes to target animate
    // from the current value. Each call site remembers its own flag.
    var start by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { start = true }
    return animateIntAsState(
        targetValue = if (start) target else 0,
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = "count",
    ).value
}

/**
 * Large tappable card; when disabled it shows faded container and content
 * colors.
 */
@Composable
private fun ActionTile(
    title: String,
    subtitle: String,
    icon: ImageVector,
    container: Color,
    content: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    scanning: Boolean = false,
) {
    // Shows a large tappable card with an icon circle, title and subtitle. When disabled, the
    // container drops to 55% alpha and the content to 80%, using the same hues. With scanning set,
    // it also draws a moving highlight line.
    Card(
        onClick = onClick, enabled = enabled, modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = container, contentColor = content,
            disabledContainerColor = container.copy(alpha = 0.55f),
            disabledContentColor = content.copy(alpha = 0.8f),
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Box {
            // A highlight line sweeping up and down over the tile.
            if (scanning) {
                // This transition exists only while scanning is true, so tiles without the flag
                // run no animation. The value goes from 0 to 1 over 1.9 s, then back again.
                val sweep by rememberInfiniteTransition(label = "scan").animateFloat(
                    initialValue = 0f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(1_900, easing = LinearEasing), RepeatMode.Reverse),
                    label = "line",
                )
                Box(
                    Modifier.matchParentSize().graphicsLayer {
                        // Centers the band on the tile's middle and slides it by half the height
                        // either way; on a 200 px tall tile it moves from -100 to +100 px,
                        // carrying the bright middle of the vertical gradient from the top edge to
                        // the bottom edge.
                        translationY = (sweep - 0.5f) * size.height
                    }.background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.White.copy(alpha = 0.30f), Color.Transparent),
                        ),
                    ),
                )
            }
            Column(Modifier.padding(16.dp)) {
                // LocalContentColor here is the card's content color, so the icon circle tints to
                // match each tile and also fades when the tile is disabled.
                Box(
                    Modifier.size(42.dp).clip(CircleShape).background(LocalContentColor.current.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null) }
                Spacer(Modifier.height(12.dp))
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = LocalContentColor.current.copy(alpha = 0.80f))
            }
        }
    }
}

/** A tile that shows a contact count and opens the matching [CardFilter]. */
@Composable
private fun StatusTile(filter: CardFilter, count: Int, onClick: (CardFilter) -> Unit, modifier: Modifier) {
    // Shows the count for one CardFilter in a surface-colored card; tapping it sends that filter
    // back through onClick. The filter's tone colors both the icon badge and the count, so each
    // tile matches its category's color.
    val tone = filter.tone(AppTheme.colors)
    Card(
        onClick = { onClick(filter) },
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(filter.icon, tone, 42.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(animatedCount(count).toString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = tone.content)
                Text(filter.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
