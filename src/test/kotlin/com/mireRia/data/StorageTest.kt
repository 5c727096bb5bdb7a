/*
 * Checks that ContactStore and SettingsStore keep their data in storage. ContactStore.reset runs
 * before each test, and a reset followed by get stands for an app restart, so anything read after
 * it must have come from disk. The tests cover list order and removal, a one-time import of a
 * legacy JSON file, the upgrade of a hand-built version 1 table to version 9, and how recent halls
 * and tags are merged.
 */
package com.mireRia.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.model.SendStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshStore() = ContactStore.reset()

    @Test
    fun cardsAreKeptAcrossARestartAndDeleted() {
        val store = ContactStore.get(context)
        // Nearly every field is set away from its default, so the equality check after the restart
        // covers each field's round trip.
        val card = Contact(
            name = "Ana Lopez", company = "Acme", title = "CTO", email = "ana@acme.io", phone = "+1 555 0100",
            geoLat = 1.5, geoLng = 2.5, tags = listOf("robots", "q3"), stallPhotoPaths = listOf("/x.jpg"),
            priority = LeadPriority.HOT, aiStatus = AiStatus.DONE, status = SendStatus.FAILED, reviewed = true,
            voiceNoteDurationMs = 1234, consentEmail = false, ocrConfidence = 77, syncedAt = 5, sentAt = 6,
        )
        // Added first but created 1,000 ms earlier, this card is listed after card: contacts run
        // newest first.
        val older = Contact(name = "Old", createdAt = card.createdAt - 1000)
        val before = store.contacts
        store.add(older)
        store.add(card)
        // Each add leaves contacts as a new list object, not the one read before it.
        assertNotSame(before, store.contacts)
        assertEquals(listOf(card.id, older.id), store.contacts.map { it.id })

        ContactStore.reset()
        val restarted = ContactStore.get(context)
        assertEquals(card, restarted.find(card.id))
        restarted.remove(card)
        ContactStore.reset()
        assertNull(ContactStore.get(context).find(card.id))
        assertEquals(listOf(older.id), ContactStore.get(context).contacts.map { it.id })
    }

    @Test
    fun legacyCardsAreImportedOnce() {
        File(context.filesDir, ContactStore.LEGACY_FILE).writeText(
            """[{"id":"l1","name":"Leg One","email":"l@x.io","status":"SENT"},{"id":"l2","name":"Leg Two"}]""",
        )
        val store = ContactStore.get(context)
        val sent = store.find("l1")!!
        // Imported cards count as reviewed; a legacy SENT status also marks the email as sent,
        // while a card with no status keeps emailSent false.
        assertTrue(sent.reviewed && sent.emailSent && sent.status == SendStatus.SENT)
        assertTrue(store.find("l2")!!.reviewed)
        assertFalse(store.find("l2")!!.emailSent)

        ContactStore.reset()
        // A second load still finds two cards, so the import doesn't add them again.
        assertEquals(2, ContactStore.get(context).contacts.size)
    }

    @Test
    fun aVersionOneDatabaseIsUpgraded() {
        val path = context.getDatabasePath("carddrop.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL(
                "CREATE TABLE contacts (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL DEFAULT '', " +
                    "company TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '', email TEXT NOT NULL DEFAULT '', " +
                    "phone TEXT NOT NULL DEFAULT '', website TEXT NOT NULL DEFAULT '', notes TEXT NOT NULL DEFAULT '', " +
                    "event_name TEXT NOT NULL DEFAULT '', priority TEXT NOT NULL DEFAULT 'NONE', " +
                    "raw_ocr_text TEXT NOT NULL DEFAULT '', photo_path TEXT NOT NULL DEFAULT '', " +
                    "back_photo_path TEXT NOT NULL DEFAULT '', ocr_status TEXT NOT NULL DEFAULT 'DONE', " +
                    "reviewed INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'PENDING', " +
                    "last_error TEXT NOT NULL DEFAULT '', email_sent INTEGER NOT NULL DEFAULT 0, " +
                    "whatsapp_sent INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL, sent_at INTEGER NOT NULL DEFAULT 0)",
            )
            // Only id, name and created_at are given, so every other column takes its version 1
            // default.
            db.execSQL("INSERT INTO contacts (id, name, created_at) VALUES (?, ?, ?)", arrayOf<Any>("v1", "Old Row", 42L))
            db.version = 1
        }
        val card = ContactStore.get(context).find("v1")!!
        // The upgraded row must equal a Contact with just these three values, so the defaults of
        // columns added later must match Contact's defaults.
        assertEquals(Contact(id = "v1", name = "Old Row", createdAt = 42L), card)
        SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(9, it.version) }
    }

    @Test
    fun settingsAreKeptAndRecentListsOrdered() {
        val settings = SettingsStore(context)
        assertEquals("https://backend.example/cards/send/", settings.backendUrl)
        settings.eventName = "Expo"
        settings.backendUrl = "http://127.0.0.1:1/cards/send/"
        settings.attachLocation = true
        // The blank entry is not kept and "H1 " counts as H1, so the list ends as [H1, H2] with no
        // duplicate.
        listOf("H1", " ", "H2", "H1 ").forEach(settings::rememberHallUsed)
        settings.rememberTagsUsed(listOf("a", "b"))
        // The newer list goes first in its own order with a moved up from the older one, the empty
        // tag is dropped, and b follows: [c, a, b].
        settings.rememberTagsUsed(listOf("c", "a", ""))

        val restarted = SettingsStore(context)
        assertEquals("Expo", restarted.eventName)
        assertEquals("http://127.0.0.1:1/cards/send/", restarted.backendUrl)
        assertTrue(restarted.attachLocation)
        assertEquals(listOf("H1", "H2"), restarted.recentHalls)
        assertEquals(listOf("c", "a", "b"), restarted.recentTags)
    }
}
