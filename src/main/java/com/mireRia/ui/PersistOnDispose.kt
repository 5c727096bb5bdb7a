/*
 * Saves the screen's settings fields through persistSettings when a Compose disposable effect
 * ends.
 */
package com.mireRia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.mireRia.data.SettingsStore

/**
 * Keeps the state holders rather than their values, so dispose passes whatever the fields hold at
 * that moment.
 */
class PersistOnDispose(
    private val settingsStore: SettingsStore,
    private val onSaved: () -> Unit,
    private val hallName: MutableState<String>,
    private val senderName: MutableState<String>,
    private val eventName: MutableState<String>,
    private val assignedTo: MutableState<String>,
    private val attachLocation: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        persistSettings(
            settingsStore = settingsStore,
            onSaved = onSaved,
            hallName = hallName,
            senderName = senderName,
            eventName = eventName,
            assignedTo = assignedTo,
            attachLocation = attachLocation,
        )
    }
}
