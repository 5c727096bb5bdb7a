/*
 * Shows a search screen over the contact list passed in, filtering it by free text and an optional
 * lead priority. The query and the selected priority are held in saveable state. Every
 * recomposition recomputes the results from these two values and the current contacts. The text
 * field and the priority chips write that state, which triggers a recomposition and a new filter
 * pass. Opening, sending and deleting a card are passed straight to the caller's callbacks and do
 * not change local state.
 */
package com.mireRia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.ui.components.ContactCard
import com.mireRia.ui.components.EmptyState
import com.mireRia.ui.components.SearchField
import com.mireRia.ui.components.TabTopBar
import com.mireRia.ui.components.priorityIcon
import com.mireRia.ui.components.priorityTone
import com.mireRia.ui.theme.AppTheme

/**
 * Búsqueda de texto sobre todas las tarjetas escaneadas, más filtro por prioridad.
 *
 * El listado no está precargado: se pinta vacío y solo aparecen tarjetas cuando se escribe
 * algo o se elige un filtro de prioridad.
 */
@Composable
fun SearchScreen(
    contacts: List<Contact>,
    onContactClick: (Contact) -> Unit,
    onSendOne: (Contact) -> Unit,
    onDelete: (Contact) -> Unit,
) {
    val colors = AppTheme.colors
    // The query starts empty, so the screen opens on the prompt rather than a full list, and
    // rememberSaveable keeps it across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Null means no priority filter; otherwise it holds exactly one priority at a time.
    var priorityFilter by rememberSaveable { mutableStateOf<LeadPriority?>(null) }
    // This one remembered requester is given both to SearchField and to the effect below, so the
    // focus request targets that field.
    val focus = remember { FocusRequester() }

    // Pide el foco al abrir; un fallo de requestFocus() se ignora.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the request happens once when the screen enters composition, not on
        // every keystroke.
        runCatching { focus.requestFocus() }
    }

    // A query of only spaces counts as no input, so "   " with no chip selected still shows the
    // prompt.
    val hasQuery = query.isNotBlank() || priorityFilter != null
    // The filter is not memoized and runs on every recomposition. A card must pass both tests, so
    // query "ana" with Hot selected keeps only Hot contacts that match "ana". When a chip is set
    // but the query is blank, matches still receives that blank query.
    val results = if (!hasQuery) emptyList() else contacts.filter { contact ->
        val matchesQuery = contact.matches(query)
        val matchesPriority = priorityFilter == null || contact.priority == priorityFilter
        matchesQuery && matchesPriority
    }

    Column(Modifier.fillMaxSize()) {
        TabTopBar(title = "Search", subtitle = "Find any card you've scanned")

        Surface(color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
            ) {
                SearchField(
                    query = query,
                    onQueryChange = { query = it },
                    placeholder = "Name, company, email, phone, notes...",
                    focusRequester = focus,
                )

                // Chips de prioridad del lead, con ícono y color por prioridad.
                FlowRow(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // NONE gets no chip, and the chips appear in the enum's declaration order.
                    LeadPriority.values().filter { it != LeadPriority.NONE }.forEach { priority ->
                        val tone = priorityTone(priority, colors)
                        // Tapping the chip that is already selected clears the filter, while
                        // tapping another chip replaces it. A null from priorityIcon leaves the
                        // chip without a leading icon.
                        FilterChip(
                            selected = priorityFilter == priority,
                            onClick = {
                                priorityFilter = if (priorityFilter == priority) null else priority
                            },
                            label = { Text("${priority.label} leads") },
                            leadingIcon = priorityIcon(priority)?.let { icon ->
                                {
                                    // The chip's label already names the priority, so the icon
                                    // carries no description of its own.
                                    Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp))
                                }
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MaterialTheme.colorScheme.surface,
                                iconColor = tone.accent,
                                selectedContainerColor = tone.container,
                                selectedLabelColor = tone.content,
                                selectedLeadingIconColor = tone.content,
                            ),
                            shape = RoundedCornerShape(50),
                        )
                    }
                }
            }
        }

        // The list fills the space below the header. The bottom padding lets the last card scroll
        // clear of the screen edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Branch order matters: results is empty whenever there is no input, so checking
            // hasQuery first shows the prompt instead of "No matches".
            when {
                // Sin búsqueda ni filtro: no se muestran tarjetas.
                !hasQuery -> item {
                    EmptyState(
                        icon = Icons.Filled.Search,
                        tint = colors.navy,
                        title = "Search your cards",
                        subtitle = "Type a name, company, email, phone number, expo name or " +
                            "anything from your notes - or tap Hot, Warm or Cold to see " +
                            "those leads.",
                    )
                }

                // Búsqueda activa pero sin resultados.
                results.isEmpty() -> item {
                    // With a blank query this branch is reached only when a chip is selected, so
                    // the label exists here. For example, a label "Cold" yields "No cold leads
                    // yet.".
                    EmptyState(
                        icon = Icons.Filled.SearchOff,
                        tint = colors.neutral,
                        title = "No matches",
                        subtitle = if (query.isNotBlank()) {
                            "No card matches \"$query\"."
                        } else {
                            "No ${priorityFilter?.label?.lowercase()} leads yet."
                        },
                    )
                }

                // Resultados: contador y una tarjeta por contacto.
                else -> {
                    item {
                        // Three matches read "3 results" and one reads "1 result". Zero never
                        // reaches this branch.
                        val resultCount = "${results.size} " +
                            if (results.size == 1) "result" else "results"
                        Text(
                            resultCount,
                            modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Keying items by id keeps each card's identity as the results change. Ids
                    // must therefore be unique within the list, because LazyColumn rejects
                    // duplicate keys.
                    items(results, key = { it.id }) { contact ->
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
}
