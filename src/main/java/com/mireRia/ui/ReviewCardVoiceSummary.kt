/*
 * Summarises the recording at the stored voice path through the verifier and raises a busy flag
 * while it runs. The summary, or a failure message, then replaces the voice summary text.
 */
package com.mireRia.ui

import androidx.compose.runtime.MutableState
import com.mireRia.ai.CardAiVerifier

suspend fun reviewCardVoiceSummary(
    summarising: MutableState<Boolean>,
    verifier: CardAiVerifier,
    voicePath: MutableState<String>,
    voiceSummary: MutableState<String>,
) {
    summarising.value = true
    runCatching { verifier.summariseConversation(voicePath.value) }
        .onSuccess { voiceSummary.value = it }
        .onFailure { voiceSummary.value = "Couldn't summarise: ${it.message ?: "unknown error"}" }
    summarising.value = false
}
