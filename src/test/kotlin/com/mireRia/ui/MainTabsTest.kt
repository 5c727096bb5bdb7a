/*
 * Robolectric UI tests of the Home, Cards, Search and Settings tabs and of back navigation, over a
 * store seeded before each test. seed() adds six contacts with rising createdAt: Ana ready, Ben
 * sent and synced, Cy failed and hot, Dee unreviewed, an unnamed card still being read, and Eve
 * ready without a company. Every count asserted below follows from that mix, so changing the seed
 * changes the expected texts.
 */
package com.mireRia.ui

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mireRia.appTest
import com.mireRia.awaitText
import com.mireRia.data.ContactStore
import com.mireRia.data.SettingsStore
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.model.OcrStatus
import com.mireRia.model.SendStatus
import com.mireRia.pumpUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store get() = ContactStore.get(context)

    /**
     * The default phone is written with punctuation so that searching by digits alone can be
     * tested.
     */
    private fun ready(name: String, at: Long, phone: String = "+1 (415) 555-0100") = Contact(
        name = name, company = "Acme", email = "${name.lowercase()}@acme.io", phone = phone,
        reviewed = true, createdAt = at,
    )

    @Before
    fun seed() {
        ContactStore.reset()
        store.add(ready("Ana", 1_000))
        // Ben has a nonzero syncedAt, so he is the only card counted as uploaded.
        store.add(ready("Ben", 2_000, phone = "+44 20 7946 0000").copy(status = SendStatus.SENT, emailSent = true, whatsappSent = true, sentAt = 7, syncedAt = 9))
        store.add(ready("Cy", 3_000).copy(status = SendStatus.FAILED, lastError = "HTTP 401: Invalid shared secret", priority = LeadPriority.HOT))
        store.add(Contact(name = "Dee", createdAt = 4_000, reviewed = false))
        store.add(Contact(createdAt = 5_000, ocrStatus = OcrStatus.PROCESSING))
        store.add(ready("Eve", 6_000).copy(company = ""))
    }

    @Test
    fun homeShowsTheExpoCountsTilesAndRecentCards() {
        SettingsStore(context).apply { senderName = "Ana Lopez"; eventName = "Expo 2026" }
        appTest {
            onNodeWithText("Welcome back, Ana").assertExists()
            onNodeWithText("Expo 2026").assertExists()
            onNodeWithText("Send all").assertExists()
            // Only Ana and Eve are reviewed and still pending: Cy failed, Dee is unreviewed, and
            // the unnamed card is still being read.
            onNodeWithText("2 ready · Email + WhatsApp").assertExists()
            onNodeWithText("See all (6)").assertExists()
            // five most recent: the oldest (Ana) is left out
            onNodeWithText("Eve").assertExists()
            // Home lists the five newest cards, and Ana, at createdAt 1000, is the oldest.
            assertTrue(onAllNodesWithText("Ana").fetchSemanticsNodes().isEmpty())
            // the first card's delete removes the newest card
            onAllNodes(hasContentDescription("Delete"))[0].performClick()
            pumpUntil { store.contacts.size == 5 }
            assertFalse(store.contacts.any { it.name == "Eve" })
            // a status tile opens the Cards tab on its filter
            onNodeWithText("Failed").performClick()
            // After the delete there are 5 cards, and all but Ben are not uploaded.
            awaitText("5 scanned · 4 not uploaded")
            onNodeWithText("Failed: HTTP 401: Invalid shared secret").assertExists()
        }
    }

    @Test
    fun cardsSearchFiltersSendAllAndEmptyMessages() = appTest { _ ->
        onNodeWithText("Cards").performClick()
        // 6 cards, 5 of them not uploaded; only Ben is synced.
        awaitText("6 scanned · 5 not uploaded")
        onNodeWithText("Send all (2)").assertExists()
        // phone digits match a formatted number
        onNode(hasSetTextAction()).performTextInput("4155550")
        awaitText("Ana")
        assertTrue(onAllNodesWithText("Ben").fetchSemanticsNodes().isEmpty())
        onNode(hasSetTextAction()).performTextReplacement("nobody")
        awaitText("No matches")
        onNode(hasSetTextAction()).performTextReplacement("")
        onNodeWithText("Sent").performClick()
        awaitText("Ben")
        // The Sent filter hides the Send all button.
        assertTrue(onAllNodes(hasText("Send all (2)")).fetchSemanticsNodes().isEmpty())
        onNodeWithText("Pending").performClick()
        awaitText("Send all (2)")
        // a card saved while the tab is open shows up in it
        store.add(ready("Fay", 7_000))
        awaitText("Fay")
    }

    @Test
    fun cardsWithoutAnyCardSayNoCardsYet() {
        // Empties what seed() added, so this test starts with no cards.
        ContactStore.reset()
        context.deleteDatabase("carddrop.db")
        appTest {
            onNodeWithText("Cards").performClick()
            awaitText("No cards yet")
            onNodeWithText("0 scanned").assertExists()
            onNodeWithContentDescription("Sync now").assertExists()
            onNodeWithText("Nothing here").assertDoesNotExist()
        }
    }

    @Test
    fun searchListsOnlyAfterAQueryOrAPriority() = appTest {
        onNodeWithText("Search").performClick()
        awaitText("Search your cards")
        // Hot leads works as a toggle: on, it lists Cy, the only HOT card; tapped again, it
        // returns to the prompt.
        onNodeWithText("Hot leads").performClick()
        awaitText("1 result")
        onNodeWithText("Cy").assertExists()
        onNodeWithText("Hot leads").performClick()
        awaitText("Search your cards")
        onNodeWithText("Warm leads").performClick()
        awaitText("No warm leads yet.")
        onNodeWithText("Warm leads").performClick()
        onNode(hasSetTextAction()).performTextInput("acme")
        // "acme" matches Ana, Ben and Cy by company, and Eve, who has no company, through her
        // email address.
        awaitText("4 results")
        onNode(hasSetTextAction()).performTextReplacement("zzz")
        awaitText("No card matches \"zzz\".")
    }

    @Test
    fun settingsSaveAndLeavingTheTabSaves() = appTest {
        onNodeWithText("Settings").performClick()
        awaitText("Current expo")
        onNode(hasSetTextAction() and hasText("Expo name")).performTextInput("Big Expo")
        // The first "Save" node may be off screen, so it is scrolled into view first.
        onAllNodes(hasText("Save"))[0].performScrollTo().performClick()
        awaitText("Settings saved")
        assertEquals("Big Expo", SettingsStore(context).eventName)
        // cards without an expo name got the saved one
        assertTrue(store.contacts.all { it.eventName == "Big Expo" })

        onNode(hasSetTextAction() and hasText("Your name")).performTextInput("Zoe Park")
        // Leaving the tab without pressing Save still stores the typed name, and pumpUntil waits
        // for it.
        onNodeWithText("Home").performClick()
        pumpUntil { SettingsStore(context).senderName == "Zoe Park" }
    }

    @Test
    fun backGoesHomeFromATabAndLeavesFromHome() = appTest { activity ->
        onNodeWithText("Search").performClick()
        awaitText("Search your cards")
        // Back on a tab other than Home returns to Home without finishing the activity.
        activity.onBackPressed()
        awaitText("Scan cards")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // Back on Home is not handled by the app, so the activity finishes.
        assertTrue(activity.isFinishing)
    }
}
