package com.mireRia.data

import android.content.Context
import com.mireRia.ai.AiModel
import com.mireRia.network.ApiConfig
import org.json.JSONArray

/**
 * The app's settings in SharedPreferences. A new instance (or the app after a restart) reads what
 * was set last.
 */
class SettingsStore(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("carddrop_settings", Context.MODE_PRIVATE)

    var eventName: String
        get() = string(KEY_EVENT_NAME, "")
        set(value) = putString(KEY_EVENT_NAME, value)

    var assignedTo: String
        get() = string(KEY_ASSIGNED_TO, "")
        set(value) = putString(KEY_ASSIGNED_TO, value)

    var senderName: String
        get() = string(KEY_SENDER_NAME, "")
        set(value) = putString(KEY_SENDER_NAME, value)

    /** Off until the user turns it on, since it needs the location permission. */
    var attachLocation: Boolean
        get() = prefs.getBoolean(KEY_ATTACH_LOCATION, false)
        set(value) = putBoolean(KEY_ATTACH_LOCATION, value)

    /** On by default: once a model is downloaded, new cards are checked without asking. */
    var aiAutoCheck: Boolean
        get() = prefs.getBoolean(KEY_AI_AUTO_CHECK, true)
        set(value) = putBoolean(KEY_AI_AUTO_CHECK, value)

    /** On by default: the models are hundreds of megabytes. */
    var aiWifiOnly: Boolean
        get() = prefs.getBoolean(KEY_AI_WIFI_ONLY, true)
        set(value) = putBoolean(KEY_AI_WIFI_ONLY, value)

    var aiModelId: String
        get() = string(KEY_AI_MODEL_ID, AiModel.DEFAULT.id)
        set(value) = putString(KEY_AI_MODEL_ID, value)

    /** Where cards are posted; defaults to [ApiConfig]'s HOST + SEND_CARD_PATH. */
    var backendUrl: String
        get() = string(KEY_BACKEND_URL, ApiConfig.HOST + ApiConfig.SEND_CARD_PATH)
        set(value) = putString(KEY_BACKEND_URL, value)

    var sharedSecret: String
        get() = string(KEY_SHARED_SECRET, ApiConfig.SHARED_SECRET)
        set(value) = putString(KEY_SHARED_SECRET, value)

    /** Halls used lately, most recent first. */
    val recentHalls: List<String> get() = list(KEY_RECENT_HALLS)

    /** Tags used lately, most recent first. */
    val recentTags: List<String> get() = list(KEY_RECENT_TAGS)

    /** Moves [hall] to the front of [recentHalls]. A blank hall is ignored. */
    fun rememberHallUsed(hall: String) = pushRecent(KEY_RECENT_HALLS, listOf(hall))

    /** Moves [tags] to the front of [recentTags], keeping their order. Blank tags are ignored. */
    fun rememberTagsUsed(tags: List<String>) = pushRecent(KEY_RECENT_TAGS, tags)

    private fun pushRecent(key: String, used: List<String>) {
        val fresh = used.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (fresh.isEmpty()) return
        val merged = (fresh + list(key).filter { it !in fresh }).take(MAX_RECENT)
        putString(key, JSONArray(merged).toString())
    }

    private fun list(key: String): List<String> = string(key, "[]").stringList()

    private fun string(key: String, default: String) = prefs.getString(key, default) ?: default

    private fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    private fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    private companion object {
        /** How many recent halls and tags are kept. */
        const val MAX_RECENT = 10

        const val KEY_EVENT_NAME = "event_name"
        const val KEY_ASSIGNED_TO = "assigned_to"
        const val KEY_SENDER_NAME = "sender_name"
        const val KEY_ATTACH_LOCATION = "attach_location"
        const val KEY_AI_AUTO_CHECK = "ai_auto_check"
        const val KEY_AI_WIFI_ONLY = "ai_wifi_only"
        const val KEY_AI_MODEL_ID = "ai_model_id"
        const val KEY_BACKEND_URL = "backend_url"
        const val KEY_SHARED_SECRET = "shared_secret"
        const val KEY_RECENT_HALLS = "recent_halls"
        const val KEY_RECENT_TAGS = "recent_tags"
    }
}
