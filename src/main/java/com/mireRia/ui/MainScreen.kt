/*
 * Builds the app's main shell: a bottom navigation bar with a floating scan button, and a content
 * area that shows one screen per tab. MainScreen holds no state of its own; the selected tab, the
 * cards filter, the contact list and the error and info messages all arrive as parameters, and
 * every user action leaves through a callback. Home's shortcut into the cards list sets the filter
 * before switching tab, so the cards screen opens already filtered. ScanNavButton is drawn over
 * the bar's top edge, above an empty labelled slot in the middle of the bar.
 */
package com.mireRia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mireRia.data.SettingsStore
import com.mireRia.model.Contact
import com.mireRia.ui.theme.AppTheme
import com.mireRia.ui.theme.Brand

/**
 * The tab and filter only change when the caller feeds the new values back in after onTabChange or
 * onCardsFilterChange, so a caller that ignores those callbacks leaves the bar and content stuck.
 */
@Composable
fun MainScreen(
    tab: MainTab,
    onTabChange: (MainTab) -> Unit,
    cardsFilter: CardFilter,
    onCardsFilterChange: (CardFilter) -> Unit,
    contacts: List<Contact>,
    settingsStore: SettingsStore,
    error: String?,
    info: String?,
    dismissError: () -> Unit,
    dismissInfo: () -> Unit,
    onScanClick: () -> Unit,
    onContactClick: (Contact) -> Unit,
    onSendAll: () -> Unit,
    onSyncAll: () -> Unit,
    onSendOne: (Contact) -> Unit,
    onDelete: (Contact) -> Unit,
    onSettingsSaved: () -> Unit,
) {
    val colors = AppTheme.colors
    // Recomputed over the whole list on every recomposition and used only for the badge on the
    // cards tab.
    val reviewCount = contacts.count { CardFilter.TO_REVIEW.matches(it) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            Box(Modifier.fillMaxWidth()) {
                // The 22dp top padding leaves room in the Box above the bar, so the 66dp button
                // aligned to the Box's top rises 22dp above the bar and covers its upper 44dp.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 3.dp,
                    modifier = Modifier.padding(top = 22.dp),
                ) {
                    // The empty slot goes before the item whose index is size / 2; with four
                    // entries, 4 / 2 = 2, so it falls between the second and third items, under
                    // the button.
                    MainTab.entries.forEachIndexed { index, item ->
                        // Middle slot sits under the floating scan button
                        if (index == MainTab.entries.size / 2) {
                            // Weight 1f gives this slot the same share of the row as each item,
                            // and the 80dp height with bottom alignment places the label under the
                            // button at item-label level.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(80.dp),
                                contentAlignment = Alignment.BottomCenter,
                            ) {
                                // This label is plain text with no click handling; taps on the
                                // scan action are handled only by ScanNavButton.
                                Text(
                                    "Scan",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = colors.brand.content,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.padding(bottom = 14.dp),
                                )
                            }
                        }
                        val selected = item == tab
                        NavigationBarItem(
                            selected = selected,
                            onClick = { onTabChange(item) },
                            icon = {
                                if (item == MainTab.CARDS && reviewCount > 0) {
                                    BadgedBox(
                                        badge = {
                                            Badge(
                                                containerColor = colors.review.accent,
                                                contentColor = Color.White,
                                            ) {
                                                // Caps the shown count, so 150 contacts show "99+"
                                                // while 42 show "42".
                                                Text(if (reviewCount > 99) "99+" else "$reviewCount")
                                            }
                                        },
                                    ) {
                                        // No description here because the visible label already
                                        // names the item.
                                        Icon(imageVector = item.icon, contentDescription = null)
                                    }
                                } else {
                                    Icon(imageVector = item.icon, contentDescription = null)
                                }
                            },
                            label = {
                                Text(
                                    text = item.label,
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = colors.brand.content,
                                selectedTextColor = colors.navy.content,
                                indicatorColor = colors.brand.container,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                        )
                    }
                }
                // Placed after the bar in the same Box, so it is drawn on top of it.
                ScanNavButton(
                    onClick = onScanClick,
                    modifier = Modifier.align(Alignment.TopCenter),
                )
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Only the selected tab's screen is composed, so state remembered inside the other
            // screens is dropped when the tab changes.
            when (tab) {
                // Opening a filtered cards list first sets the filter and then switches tab, so
                // the cards screen opens already filtered.
                MainTab.HOME -> HomeScreen(
                    contacts = contacts,
                    eventName = settingsStore.eventName,
                    senderName = settingsStore.senderName,
                    errorMessage = error,
                    infoMessage = info,
                    dismissError = dismissError,
                    dismissInfo = dismissInfo,
                    onScanClick = onScanClick,
                    onSendAll = onSendAll,
                    onOpenCards = { filter ->
                        onCardsFilterChange(filter)
                        onTabChange(MainTab.CARDS)
                    },
                    onOpenSearch = { onTabChange(MainTab.SEARCH) },
                    onContactClick = onContactClick,
                    onSendOne = onSendOne,
                    onDelete = onDelete,
                )

                // Of the four screens, only this one receives onSyncAll, and it can change the
                // filter itself through onFilterChange.
                MainTab.CARDS -> CardsScreen(
                    contacts = contacts,
                    filter = cardsFilter,
                    onFilterChange = onCardsFilterChange,
                    errorMessage = error,
                    infoMessage = info,
                    dismissError = dismissError,
                    dismissInfo = dismissInfo,
                    onContactClick = onContactClick,
                    onSendAll = onSendAll,
                    onSyncAll = onSyncAll,
                    onSendOne = onSendOne,
                    onDelete = onDelete,
                )

                // Search gets no error or info messages, so messages raised while this tab is open
                // are not shown until the user moves to Home or Cards.
                MainTab.SEARCH -> SearchScreen(
                    contacts = contacts,
                    onContactClick = onContactClick,
                    onSendOne = onSendOne,
                    onDelete = onDelete,
                )

                // Settings gets the store itself rather than values read from it, and reports
                // completion through onSettingsSaved.
                MainTab.SETTINGS -> SettingsScreen(
                    store = settingsStore,
                    onSaved = onSettingsSaved,
                )
            }
        }
    }
}

/**
 * A round 66dp button whose gradient fill and white icon carry the scan action; the semantics
 * label gives it an accessible name because the icon has none.
 */
@Composable
private fun ScanNavButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The transparent colour lets the gradient Box show through, and the 4dp border in the surface
    // colour draws a ring that matches the bar behind it.
    Surface(
        onClick = onClick,
        modifier = modifier
            .size(66.dp)
            .semantics { contentDescription = "Scan card" },
        shape = CircleShape,
        color = Color.Transparent,
        shadowElevation = 10.dp,
        border = BorderStroke(4.dp, MaterialTheme.colorScheme.surface),
    ) {
        // The Surface clips its content to the circle shape, so the linear gradient shows as a
        // round fill behind the icon.
        Box(
            Modifier
                .background(
                    Brush.linearGradient(
                        listOf(Brand.Coral, Brand.AmberSoft, Brand.CoralDeep),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null description because the Surface's semantics already name the
            // button.
            Icon(
                Icons.Filled.DocumentScanner,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(26.dp),
            )
        }
    }
}
