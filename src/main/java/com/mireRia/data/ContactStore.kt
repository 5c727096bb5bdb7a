package com.mireRia.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireRia.model.Contact
import java.io.File
import org.json.JSONArray

/**
 * The saved cards, held in memory for the UI and written through to [ContactDatabase].
 *
 * [contacts] is Compose state. Every change assigns a new list instance, newest first by
 * `createdAt` like [ContactDatabase.getAll], so screens that key `remember` on the list see it.
 * Read and change it from the main thread.
 */
class ContactStore private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val db = ContactDatabase(appContext)

    var contacts: List<Contact> by mutableStateOf(listOf())
        private set

    init {
        importLegacy()
        contacts = db.getAll()
    }

    /** Stores a new card (a card with the same id is replaced). */
    fun add(contact: Contact) {
        db.upsert(contact)
        // The new card goes first, so among equal createdAt values the latest added leads.
        contacts = newestFirst(listOf(contact) + contacts.filter { it.id != contact.id })
    }

    /** Rewrites the stored card with the same id. A card no longer stored is not brought back. */
    fun update(contact: Contact) {
        if (contacts.none { it.id == contact.id }) return
        db.upsert(contact)
        contacts = newestFirst(contacts.map { if (it.id == contact.id) contact else it })
    }

    /**
     * Deletes the card and the files it owns in app storage (card sides, stall photos, voice note).
     */
    fun remove(contact: Contact) {
        db.delete(contact.id)
        contacts = contacts.filter { it.id != contact.id }
        val stored = appContext.filesDir.canonicalPath + File.separator
        (listOf(contact.photoPath, contact.backPhotoPath, contact.voiceNotePath) + contact.stallPhotoPaths)
            .filter { it.isNotBlank() }
            .map { File(it) }
            // Only files inside the app's own storage are deleted.
            .filter { runCatching { it.canonicalPath.startsWith(stored) }.getOrDefault(false) }
            .forEach { it.delete() }
    }

    fun find(id: String): Contact? = contacts.firstOrNull { it.id == id }

    private fun newestFirst(list: List<Contact>) = list.sortedByDescending { it.createdAt }

    /**
     * One-time move of cards kept in the legacy JSON file (a JSON array of objects as read by
     * [Contact.fromLegacyJson]) into the database. The file is deleted once its cards are in, so
     * loading again adds no copies. An unreadable file or a failed insert leaves it in place and
     * adds nothing.
     */
    private fun importLegacy() {
        val file = File(appContext.filesDir, LEGACY_FILE)
        if (!file.exists()) return
        try {
            val array = JSONArray(file.readText())
            val legacy = (0 until array.length()).map { Contact.fromLegacyJson(array.getJSONObject(it)) }
            db.insertAll(legacy)
            if (!file.delete()) Log.w(TAG, "Couldn't delete $LEGACY_FILE after importing it")
        } catch (e: Exception) {
            Log.w(TAG, "Legacy cards not imported", e)
        }
    }

    companion object {
        /** Cards of the legacy JSON format, in `filesDir`. */
        const val LEGACY_FILE = "contacts.json"
        private const val TAG = "ContactStore"

        @Volatile
        private var instance: ContactStore? = null

        /**
         * The process's store, over the application context. A different application (a new
         * Robolectric test) gets a new store.
         */
        fun get(context: Context): ContactStore {
            val app = context.applicationContext
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: ContactStore(app).also { instance = it }
            }
        }

        /** Drops the current store, so the next [get] loads again from the database (as after a restart). */
        internal fun reset() {
            synchronized(this) {
                instance?.db?.close()
                instance = null
            }
        }
    }
}
