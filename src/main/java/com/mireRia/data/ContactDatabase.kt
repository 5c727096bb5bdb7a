/*
 * Stores Contact records in one SQLite table through Android's SQLiteOpenHelper, with one column
 * for each model field. Writes go through toValues, which stores booleans as 0/1, enums as their
 * names and string lists as JSON array text. Reads go back through toContact, which reverses each
 * of those conversions and falls back to defaults on unreadable values. onCreate builds the table
 * for a new database file, while onUpgrade adds columns step by step to files created at an older
 * version. Callers read everything with getAll and write with upsert, insertAll or delete, all
 * keyed on the text id.
 */
package com.mireRia.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.mireRia.model.AiStatus
import com.mireRia.model.Contact
import com.mireRia.model.LeadPriority
import com.mireRia.model.OcrStatus
import com.mireRia.model.SendStatus

import org.json.JSONArray

/**
 * Passing DB_VERSION lets SQLiteOpenHelper call onCreate when no database file exists and
 * onUpgrade when the file's stored version is lower; the null argument selects the default cursor
 * factory.
 */
class ContactDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * Runs only for a new database file, so it must declare every column at once, since onUpgrade
     * is not called then. Text columns are NOT NULL with '' defaults and list columns default to
     * '[]', so str and stringList read them cleanly. geo_lat and geo_lng are the only nullable
     * columns, which matches nullableDouble. created_at has no default, so every insert must
     * supply it, and toValues does.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                $COL_ID TEXT PRIMARY KEY NOT NULL,
                $COL_NAME TEXT NOT NULL DEFAULT '',
                $COL_COMPANY TEXT NOT NULL DEFAULT '',
                $COL_TITLE TEXT NOT NULL DEFAULT '',
                $COL_EMAIL TEXT NOT NULL DEFAULT '',
                $COL_PHONE TEXT NOT NULL DEFAULT '',
                $COL_WEBSITE TEXT NOT NULL DEFAULT '',
                $COL_LINKEDIN TEXT NOT NULL DEFAULT '',
                $COL_DEPARTMENT TEXT NOT NULL DEFAULT '',
                $COL_NOTES TEXT NOT NULL DEFAULT '',
                $COL_EVENT_NAME TEXT NOT NULL DEFAULT '',
                $COL_STALL_NUMBER TEXT NOT NULL DEFAULT '',
                $COL_HALL_NAME TEXT NOT NULL DEFAULT '',
                $COL_CITY TEXT NOT NULL DEFAULT '',
                $COL_COUNTRY TEXT NOT NULL DEFAULT '',
                $COL_GEO_LAT REAL,
                $COL_GEO_LNG REAL,
                $COL_PRODUCT_INTEREST TEXT NOT NULL DEFAULT '',
                $COL_FOLLOW_UP_DATE TEXT NOT NULL DEFAULT '',
                $COL_ASSIGNED_TO TEXT NOT NULL DEFAULT '',
                $COL_NEXT_ACTION TEXT NOT NULL DEFAULT '',
                $COL_USE_CASE TEXT NOT NULL DEFAULT '',
                $COL_VOICE_PATH TEXT NOT NULL DEFAULT '',
                $COL_VOICE_DURATION INTEGER NOT NULL DEFAULT 0,
                $COL_VOICE_SUMMARY TEXT NOT NULL DEFAULT '',
                $COL_CONSENT_EMAIL INTEGER NOT NULL DEFAULT 1,
                $COL_CONSENT_WHATSAPP INTEGER NOT NULL DEFAULT 1,
                $COL_OCR_CONFIDENCE INTEGER NOT NULL DEFAULT 0,
                $COL_MANUALLY_EDITED INTEGER NOT NULL DEFAULT 0,
                $COL_PRIORITY TEXT NOT NULL DEFAULT 'NONE',
                $COL_RAW_OCR TEXT NOT NULL DEFAULT '',
                $COL_PHOTO_PATH TEXT NOT NULL DEFAULT '',
                $COL_BACK_PHOTO_PATH TEXT NOT NULL DEFAULT '',
                $COL_STALL_PHOTOS TEXT NOT NULL DEFAULT '[]',
                $COL_TAGS TEXT NOT NULL DEFAULT '[]',
                $COL_OCR_STATUS TEXT NOT NULL DEFAULT 'DONE',
                $COL_REVIEWED INTEGER NOT NULL DEFAULT 0,
                $COL_AI_STATUS TEXT NOT NULL DEFAULT 'NONE',
                $COL_AI_SUMMARY TEXT NOT NULL DEFAULT '',
                $COL_STATUS TEXT NOT NULL DEFAULT 'PENDING',
                $COL_LAST_ERROR TEXT NOT NULL DEFAULT '',
                $COL_EMAIL_SENT INTEGER NOT NULL DEFAULT 0,
                $COL_WHATSAPP_SENT INTEGER NOT NULL DEFAULT 0,
                $COL_CREATED_AT INTEGER NOT NULL,
                $COL_SENT_AT INTEGER NOT NULL DEFAULT 0,
                $COL_SYNCED_AT INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
    }

    /**
     * Each step is a separate if rather than else-if, so a database several versions behind runs
     * every later step in order. For example, oldVersion 6 runs the blocks for 7, 8 and 9, which
     * add use_case, synced_at and the three voice columns. newVersion is not consulted. SQLite
     * only allows ADD COLUMN with NOT NULL when a non-null default is given, and each step
     * supplies one so existing rows receive that value.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL(
                "ALTER TABLE $TABLE " +
                    "ADD COLUMN $COL_STALL_PHOTOS TEXT NOT NULL DEFAULT '[]'",
            )
        }
        if (oldVersion < 3) {
            db.execSQL(
                "ALTER TABLE $TABLE " +
                    "ADD COLUMN $COL_AI_STATUS TEXT NOT NULL DEFAULT 'NONE'",
            )
            db.execSQL(
                "ALTER TABLE $TABLE " +
                    "ADD COLUMN $COL_AI_SUMMARY TEXT NOT NULL DEFAULT ''",
            )
        }
        if (oldVersion < 4) {
            db.execSQL(
                "ALTER TABLE $TABLE " +
                    "ADD COLUMN $COL_TAGS TEXT NOT NULL DEFAULT '[]'",
            )
        }
        // Version 5 adds fourteen columns. SQLite's ADD COLUMN takes one column per statement, so
        // the list is applied as one ALTER each. The consent columns default to 1, which toContact
        // reads back as true for rows that existed before the upgrade.
        if (oldVersion < 5) {
            val migrations = listOf(
                "$COL_STALL_NUMBER TEXT NOT NULL DEFAULT ''",
                "$COL_HALL_NAME TEXT NOT NULL DEFAULT ''",
                "$COL_CITY TEXT NOT NULL DEFAULT ''",
                "$COL_COUNTRY TEXT NOT NULL DEFAULT ''",
                "$COL_GEO_LAT REAL",
                "$COL_GEO_LNG REAL",
                "$COL_PRODUCT_INTEREST TEXT NOT NULL DEFAULT ''",
                "$COL_FOLLOW_UP_DATE TEXT NOT NULL DEFAULT ''",
                "$COL_ASSIGNED_TO TEXT NOT NULL DEFAULT ''",
                "$COL_NEXT_ACTION TEXT NOT NULL DEFAULT ''",
                "$COL_CONSENT_EMAIL INTEGER NOT NULL DEFAULT 1",
                "$COL_CONSENT_WHATSAPP INTEGER NOT NULL DEFAULT 1",
                "$COL_OCR_CONFIDENCE INTEGER NOT NULL DEFAULT 0",
                "$COL_MANUALLY_EDITED INTEGER NOT NULL DEFAULT 0",
            )
            migrations.forEach { column ->
                db.execSQL("ALTER TABLE $TABLE ADD COLUMN $column")
            }
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_LINKEDIN TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_DEPARTMENT TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_USE_CASE TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_SYNCED_AT INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_VOICE_PATH TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_VOICE_DURATION INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_VOICE_SUMMARY TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * Returns every row, newest created_at first, or an empty list for an empty table.
     * generateSequence calls its lambda until it returns null, so the cursor advances once per
     * element and the sequence ends when moveToNext fails. toList consumes the sequence inside
     * use, so the cursor is closed only after all rows are read.
     */
    fun getAll(): List<Contact> =
        readableDatabase.query(
            TABLE, null, null, null, null, null,
            "$COL_CREATED_AT DESC",
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toContact() else null }.toList()
        }

    /**
     * CONFLICT_REPLACE removes any existing row with the same id and inserts the new values. Every
     * column is therefore rewritten from the given Contact rather than merged with what was
     * stored.
     */
    fun upsert(contact: Contact) {
        writableDatabase.insertWithOnConflict(
            TABLE, null, contact.toValues(), SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Runs all inserts in one transaction, so the batch is all-or-nothing. If anything in the loop
     * throws, setTransactionSuccessful is skipped and endTransaction rolls the batch back. An
     * empty list commits nothing. Because each insert replaces on conflict, a later contact in the
     * list with a repeated id overwrites an earlier one.
     */
    fun insertAll(contacts: List<Contact>) {
        writableDatabase.run {
            beginTransaction()
            try {
                contacts.forEach {
                    insertWithOnConflict(TABLE, null, it.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
                }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Matches on id through a bound argument rather than string concatenation; an id with no row
     * deletes nothing.
     */
    fun delete(id: String) {
        writableDatabase.delete(TABLE, "$COL_ID = ?", arrayOf(id))
    }

    /**
     * Example: tags ["vip","demo"] are stored as that JSON array text, and manuallyEdited true is
     * stored as 1. A null geoLat or geoLng is stored as SQL NULL, which nullableDouble turns back
     * into null. The key set must cover created_at, the one NOT NULL column without a default.
     */
    private fun Contact.toValues() = ContentValues().apply {
        put(COL_ID, id)
        put(COL_NAME, name)
        put(COL_COMPANY, company)
        put(COL_TITLE, title)
        put(COL_EMAIL, email)
        put(COL_PHONE, phone)
        put(COL_WEBSITE, website)
        put(COL_LINKEDIN, linkedin)
        put(COL_DEPARTMENT, department)
        put(COL_NOTES, notes)
        put(COL_EVENT_NAME, eventName)
        put(COL_STALL_NUMBER, stallNumber)
        put(COL_HALL_NAME, hallName)
        put(COL_CITY, city)
        put(COL_COUNTRY, country)
        put(COL_GEO_LAT, geoLat)
        put(COL_GEO_LNG, geoLng)
        put(COL_PRODUCT_INTEREST, productInterest)
        put(COL_FOLLOW_UP_DATE, followUpDate)
        put(COL_ASSIGNED_TO, assignedTo)
        put(COL_NEXT_ACTION, nextAction)
        put(COL_USE_CASE, useCase)
        put(COL_VOICE_PATH, voiceNotePath)
        put(COL_VOICE_DURATION, voiceNoteDurationMs)
        put(COL_VOICE_SUMMARY, voiceSummary)
        put(COL_CONSENT_EMAIL, if (consentEmail) 1 else 0)
        put(COL_CONSENT_WHATSAPP, if (consentWhatsapp) 1 else 0)
        put(COL_OCR_CONFIDENCE, ocrConfidence)
        put(COL_MANUALLY_EDITED, if (manuallyEdited) 1 else 0)
        put(COL_PRIORITY, priority.name)
        put(COL_RAW_OCR, rawOcrText)
        put(COL_PHOTO_PATH, photoPath)
        put(COL_BACK_PHOTO_PATH, backPhotoPath)
        put(COL_STALL_PHOTOS, JSONArray(stallPhotoPaths).toString())
        put(COL_TAGS, JSONArray(tags).toString())
        put(COL_OCR_STATUS, ocrStatus.name)
        put(COL_REVIEWED, if (reviewed) 1 else 0)
        put(COL_AI_STATUS, aiStatus.name)
        put(COL_AI_SUMMARY, aiSummary)
        put(COL_STATUS, status.name)
        put(COL_LAST_ERROR, lastError)
        put(COL_EMAIL_SENT, if (emailSent) 1 else 0)
        put(COL_WHATSAPP_SENT, if (whatsappSent) 1 else 0)
        put(COL_CREATED_AT, createdAt)
        put(COL_SENT_AT, sentAt)
        put(COL_SYNCED_AT, syncedAt)
    }

    /**
     * Maps SQL NULL to "" so string fields are never null. getColumnIndexOrThrow throws if the
     * column is absent, so every constant read here must exist in the table, whether it came from
     * onCreate or from onUpgrade.
     */
    private fun Cursor.str(col: String) = getString(getColumnIndexOrThrow(col)) ?: ""
    private fun Cursor.long(col: String) = getLong(getColumnIndexOrThrow(col))
    /**
     * isNull is checked first so that a missing coordinate comes back as null instead of a number.
     */
    private fun Cursor.nullableDouble(col: String): Double? {
        val idx = getColumnIndexOrThrow(col)
        return if (isNull(idx)) null else getDouble(idx)
    }

    /**
     * Each enum is parsed with runCatching around valueOf. A stored name the enum does not define,
     * or an empty string, falls back to NONE, DONE or PENDING rather than failing the whole read.
     * Integer flags count any non-zero value as true. ocrConfidence is read as a long and narrowed
     * with toInt. List columns go through stringList, so malformed JSON yields an empty list.
     */
    private fun Cursor.toContact(): Contact = Contact(
        id = str(COL_ID),
        name = str(COL_NAME),
        company = str(COL_COMPANY),
        title = str(COL_TITLE),
        email = str(COL_EMAIL),
        phone = str(COL_PHONE),
        website = str(COL_WEBSITE),
        linkedin = str(COL_LINKEDIN),
        department = str(COL_DEPARTMENT),
        notes = str(COL_NOTES),
        eventName = str(COL_EVENT_NAME),
        stallNumber = str(COL_STALL_NUMBER),
        hallName = str(COL_HALL_NAME),
        city = str(COL_CITY),
        country = str(COL_COUNTRY),
        geoLat = nullableDouble(COL_GEO_LAT),
        geoLng = nullableDouble(COL_GEO_LNG),
        productInterest = str(COL_PRODUCT_INTEREST),
        followUpDate = str(COL_FOLLOW_UP_DATE),
        assignedTo = str(COL_ASSIGNED_TO),
        nextAction = str(COL_NEXT_ACTION),
        voiceNotePath = str(COL_VOICE_PATH),
        voiceNoteDurationMs = long(COL_VOICE_DURATION),
        voiceSummary = str(COL_VOICE_SUMMARY),
        useCase = str(COL_USE_CASE),
        consentEmail = long(COL_CONSENT_EMAIL) != 0L,
        consentWhatsapp = long(COL_CONSENT_WHATSAPP) != 0L,
        ocrConfidence = long(COL_OCR_CONFIDENCE).toInt(),
        manuallyEdited = long(COL_MANUALLY_EDITED) != 0L,
        priority = runCatching { LeadPriority.valueOf(str(COL_PRIORITY)) }.getOrDefault(LeadPriority.NONE),
        rawOcrText = str(COL_RAW_OCR),
        photoPath = str(COL_PHOTO_PATH),
        backPhotoPath = str(COL_BACK_PHOTO_PATH),
        stallPhotoPaths = str(COL_STALL_PHOTOS).stringList(),
        tags = str(COL_TAGS).stringList(),
        ocrStatus = runCatching { OcrStatus.valueOf(str(COL_OCR_STATUS)) }.getOrDefault(OcrStatus.DONE),
        reviewed = long(COL_REVIEWED) != 0L,
        aiStatus = runCatching { AiStatus.valueOf(str(COL_AI_STATUS)) }.getOrDefault(AiStatus.NONE),
        aiSummary = str(COL_AI_SUMMARY),
        status = runCatching { SendStatus.valueOf(str(COL_STATUS)) }.getOrDefault(SendStatus.PENDING),
        lastError = str(COL_LAST_ERROR),
        emailSent = long(COL_EMAIL_SENT) != 0L,
        whatsappSent = long(COL_WHATSAPP_SENT) != 0L,
        createdAt = long(COL_CREATED_AT),
        syncedAt = long(COL_SYNCED_AT),
        sentAt = long(COL_SENT_AT),
    )

    /**
     * The constant values are the SQL column names in existing database files. Adding a column
     * needs DB_VERSION raised together with a matching if block in onUpgrade, or older files will
     * lack the column and str or long will throw on read.
     */
    private companion object {
        const val DB_NAME = "carddrop.db"
        const val DB_VERSION = 9

        const val TABLE = "contacts"
        const val COL_ID = "id"

        const val COL_NAME = "name"
        const val COL_COMPANY = "company"
        const val COL_TITLE = "title"
        const val COL_EMAIL = "email"
        const val COL_PHONE = "phone"
        const val COL_WEBSITE = "website"
        const val COL_LINKEDIN = "linkedin"
        const val COL_DEPARTMENT = "department"
        const val COL_NOTES = "notes"

        const val COL_EVENT_NAME = "event_name"
        const val COL_STALL_NUMBER = "stall_number"
        const val COL_HALL_NAME = "hall_name"
        const val COL_CITY = "city"
        const val COL_COUNTRY = "country"
        const val COL_GEO_LAT = "geo_lat"
        const val COL_GEO_LNG = "geo_lng"
        const val COL_PRODUCT_INTEREST = "product_interest"
        const val COL_FOLLOW_UP_DATE = "follow_up_date"
        const val COL_ASSIGNED_TO = "assigned_to"
        const val COL_NEXT_ACTION = "next_action"
        const val COL_USE_CASE = "use_case"
        const val COL_VOICE_PATH = "voice_note_path"
        const val COL_VOICE_DURATION = "voice_note_duration_ms"
        const val COL_VOICE_SUMMARY = "voice_summary"

        const val COL_CONSENT_EMAIL = "consent_email"
        const val COL_CONSENT_WHATSAPP = "consent_whatsapp"

        const val COL_OCR_CONFIDENCE = "ocr_confidence"
        const val COL_MANUALLY_EDITED = "manually_edited"
        const val COL_PRIORITY = "priority"
        const val COL_RAW_OCR = "raw_ocr_text"
        const val COL_PHOTO_PATH = "photo_path"
        const val COL_BACK_PHOTO_PATH = "back_photo_path"
        const val COL_STALL_PHOTOS = "stall_photo_paths"
        const val COL_TAGS = "tags"
        const val COL_OCR_STATUS = "ocr_status"
        const val COL_REVIEWED = "reviewed"
        const val COL_AI_STATUS = "ai_status"
        const val COL_AI_SUMMARY = "ai_summary"
        const val COL_STATUS = "status"
        const val COL_LAST_ERROR = "last_error"
        const val COL_EMAIL_SENT = "email_sent"
        const val COL_WHATSAPP_SENT = "whatsapp_sent"
        const val COL_CREATED_AT = "created_at"
        const val COL_SENT_AT = "sent_at"
        const val COL_SYNCED_AT = "synced_at"
    }
}

/**
 * Parses JSON array text into a list of strings. Any parse failure, such as empty or non-array
 * text, yields an empty list instead of an exception. For example, ["a","b"] gives [a, b] and ""
 * gives []. The function is internal, so it can also be used outside this class in the same
 * module.
 */
internal fun String.stringList(): List<String> =
    runCatching { JSONArray(this).let { arr -> (0 until arr.length()).map { arr.getString(it) } } }
        .getOrDefault(emptyList())
