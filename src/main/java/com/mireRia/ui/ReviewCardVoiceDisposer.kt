package com.mireRia.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.mireRia.audio.VoicePlayer
import com.mireRia.audio.VoiceRecorder

class ReviewCardVoiceDisposer(
    private val voicePath: MutableState<String>,
    private val voiceDuration: MutableState<Long>,
) : DisposableEffectResult {
    // Stops playback and keeps any recording still in progress when the screen leaves
    override fun dispose() {
        VoicePlayer.stop()
        if (VoiceRecorder.isRecording) {
            // A null result leaves the earlier path and duration as they were; otherwise the
            // unfinished recording is kept in the form.
            VoiceRecorder.stop()?.let {
                voicePath.value = it.path
                voiceDuration.value = it.durationMs
            }
        }
    }
}
