package com.mireRia.network

/**
 * The backend endpoint that cards are posted to, fixed at build time. These are the defaults of
 * the backend URL and shared secret settings (SettingsStore).
 */
object ApiConfig {
    const val HOST = "https://backend.example"
    const val SEND_CARD_PATH = "/cards/send/"

    /** Sent as the `secret` form field; a placeholder to replace with the backend's own. */
    const val SHARED_SECRET = "change-me"
}
