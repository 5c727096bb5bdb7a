/*
 * Renders the scanned-cards list: a top bar with counts and a sync action, a pinned search field
 * with filter chips, optional error and info banners, a send-all button, and then either the
 * matching contact cards or an empty-state message. The only state held here is the search text.
 * The selected filter, the contacts and the messages come from the caller, and every user action
 * goes out through a callback. Contacts pass through two filters in order, first the search query
 * and then the selected tab. Chip counts are taken after the first step only, so they follow the
 * query whatever tab is selected.
 */
package com.mireRia.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mireRia.model.Contact
import com.mireRia.ui.components.ContactCard
import com.mireRia.ui.components.EmptyState
import com.mireRia.ui.components.MessageBanner
import com.mireRia.ui.components.SearchField
import com.mireRia.ui.components.SendAllButton
import com.mireRia.ui.components.TabTopBar
import com.mireRia.ui.theme.AppTheme

/**
 * The opt-in is needed because stickyHeader below is experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CardsScreen(
    contacts: List<Contact>,
    filter: CardFilter,
    onFilterChange: (CardFilter) -> Unit,
    errorMessage: String?,
    infoMessage: String?,
    dismissError: () -> Unit,
    dismissInfo: () -> Unit,
    onContactClick: (Contact) -> Unit,
    onSendAll: () -> Unit,
    onSyncAll: () -> Unit,
    onSendOne: (Contact) -> Unit,
    onDelete: (Contact) -> Unit,
) {
    val colors = AppTheme.colors
    // Search text is kept locally and survives configuration changes.
    var searchQuery by rememberSaveable { mutableStateOf("") }

    // "All" tab searches everything; the others only show their own status but still respect the query.
    val matchingQuery by remember(contacts, searchQuery) {
        // Rebuilt whenever either remember key changes, so each new contacts list or query gives a
        // fresh result; Contact.matches alone decides what counts as a hit.
        derivedStateOf { contacts.filter { it.matches(searchQuery) } }
    }
    // Keyed on the plain parameters filter and contacts: the lambda keeps the matchingQuery state
    // of the composition that built it, so a new contacts list must rebuild it. A query change
    // still recomputes it through that state.
    val visible by remember(filter, contacts) {
        derivedStateOf { matchingQuery.filter { filter.matches(it) } }
    }
    // Counts over all contacts, ignoring both the query and the selected tab, so the send-all
    // total stays the same while searching or switching tabs.
    val readyCount by remember(contacts) { derivedStateOf { contacts.count { it.isReadyToSend() } } }

    // Subtitle counts scanned cards and, if any, those not uploaded yet.
    val subtitle = contacts.size.toString() + " scanned" +
        contacts.count { it.syncedAt == 0L }.takeIf { it > 0 }?.let { " · $it not uploaded" }.orEmpty()

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // With five contacts, two of them with syncedAt 0, the subtitle reads "5 scanned · 2 not
        // uploaded". With none unsynced, takeIf yields null and orEmpty leaves just "5 scanned".
        TabTopBar(
            title = "Cards",
            subtitle = subtitle,
            actions = {
                IconButton(onClick = onSyncAll, enabled = contacts.isNotEmpty()) {
                    // The surrounding button is disabled while contacts is empty, so onSyncAll
                    // only fires when at least one card exists.
                    CardDropIcon()
                }
            },
        )

        // The 96dp bottom padding leaves empty space after the last row, letting it scroll up past
        // the bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            // Search + filter tabs stay pinned while the list scrolls underneath.
            stickyHeader {
                // The opaque background matters: without it, rows scrolling under the pinned
                // header would show through it.
                Surface(color = MaterialTheme.colorScheme.background) {
                    Column {
                        SearchField(
                            query = searchQuery,
                            onQueryChange = { searchQuery = it },
                            placeholder = "Search name, company, email, notes...",
                            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                        )
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chips follow the enum's declaration order. Each count comes from
                            // matchingQuery, so a query hitting three cards, one of which FAILED
                            // accepts, shows 1 on that chip whichever tab is selected.
                            items(CardFilter.values().toList()) { tab ->
                                FilterTabChip(
                                    filter = tab,
                                    count = matchingQuery.count { tab.matches(it) },
                                    selected = tab == filter,
                                    onClick = { onFilterChange(tab) },
                                )
                            }
                        }
                    }
                }
            }

            // The error banner comes before the info banner. Each is added as a list item only
            // while its message is non-null, and the dismiss callbacks leave clearing the message
            // to the caller.
            if (errorMessage != null) {
                item {
                    MessageBanner(
                        text = errorMessage,
                        color = colors.failed,
                        icon = Icons.Filled.ErrorOutline,
                        onDismiss = dismissError,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    )
                }
            }

            if (infoMessage != null) {
                item {
                    MessageBanner(
                        text = infoMessage,
                        color = colors.pending,
                        icon = Icons.Filled.Info,
                        onDismiss = dismissInfo,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    )
                }
            }

            // Send-all shows only on the All, Pending and Failed tabs.
            val showSendAll = readyCount > 0 && filter in setOf(CardFilter.ALL, CardFilter.PENDING, CardFilter.FAILED)
            // With TO_REVIEW or SENT selected, the button stays hidden even when readyCount is
            // positive, and it is never shown when no contact is ready.
            if (showSendAll) {
                item {
                    SendAllButton(
                        count = readyCount,
                        onClick = onSendAll,
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    )
                }
            }

            // The banners and send-all button above are still emitted when the list is empty; only
            // the card rows are replaced.
            if (visible.isEmpty()) {
                item {
                    // Three different "nothing to show" cases get three different messages.
                    when {
                        // Checked first, so a query that matches nothing reports "No matches" even
                        // when contacts is empty. A whitespace-only query counts as blank here and
                        // falls through to the next cases.
                        searchQuery.isNotBlank() -> EmptyState(
                            icon = Icons.Filled.SearchOff,
                            tint = colors.neutral,
                            title = "No matches",
                            subtitle = "Nothing in \"${filter.label}\" matches \"$searchQuery\".",
                        )
                        // Only reached with a blank query, so this message means there are truly
                        // no contacts rather than no hits.
                        contacts.isEmpty() -> EmptyState(
                            icon = Icons.Filled.Style,
                            tint = colors.brand,
                            title = "No cards yet",
                            subtitle = "Tap \"Scan card\" and line the card up inside the frame.",
                        )
                        else -> EmptyState(
                            icon = filter.icon,
                            tint = filter.tone(colors),
                            title = "Nothing here",
                            subtitle = when (filter) {
                                // Because this when is used as an expression over the enum, it
                                // must name every CardFilter constant; adding a constant fails to
                                // compile until it gets a message here.
                                CardFilter.TO_REVIEW -> "Every scanned card has been checked."
                                CardFilter.PENDING -> "Reviewed cards waiting to be sent show up here."
                                CardFilter.SENT -> "Cards show up here once the backend confirms every message."
                                CardFilter.FAILED -> "Cards the backend couldn't send show up here, ready to retry."
                                CardFilter.ALL -> ""
                            },
                        )
                    }
                }
            } else {
                // Keys tie each row to its contact's id, so row state follows the contact when the
                // list reorders. Ids must be unique within visible, since duplicate keys make the
                // lazy list throw.
                items(visible, key = { it.id }) { contact ->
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
}

/**
 * Draws one filter chip coloured by the filter's own tone. Selection switches the label weight,
 * badge colours, leading icon, container and border together.
 */
@Composable
private fun FilterTabChip(
    filter: CardFilter,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val tone = filter.tone(AppTheme.colors)
    // RoundedCornerShape(50) is a percentage, giving fully rounded ends. The selected border uses
    // the tone accent at half opacity, and the unselected border uses outlineVariant.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(filter.label, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium)
                Spacer(modifier = Modifier.width(6.dp))
                // Count badge flips fully to the tone colour when selected.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(
                            if (selected) tone.accent
                            else MaterialTheme.colorScheme.surfaceVariant
                        )
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // White text pairs with the accent badge background when selected; otherwise
                    // onSurfaceVariant pairs with the surfaceVariant background.
                    Text(
                        count.toString(),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = if (selected) Color.White
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        leadingIcon = if (selected) {
            { Icon(filter.icon, contentDescription = null, modifier = Modifier.size(16.dp)) }
        } else {
            // Unselected chips show no leading icon. The selected chip's icon has a null
            // contentDescription because the label already names the filter.
            null
        },
        shape = RoundedCornerShape(50),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surface,
            selectedContainerColor = tone.container,
            selectedLabelColor = tone.content,
            selectedLeadingIconColor = tone.content,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = MaterialTheme.colorScheme.outlineVariant,
            selectedBorderColor = tone.accent.copy(alpha = 0.5f),
        ),
    )
}
