package com.mireRia.audio

import android.media.MediaPlayer
import android.util.Log

/**
 * Plays one voice note at a time. Starting another note stops the one playing.
 */
object VoicePlayer {

    private const val TAG = "VoicePlayer"

    private var player: MediaPlayer? = null

    /**
     * Plays the file at [path]; [onDone] runs when it finishes or fails midway (not after [stop]).
     * Returns false when the file can't be played.
     */
    fun play(path: String, onDone: () -> Unit = {}): Boolean {
        stop()
        val mp = MediaPlayer()
        // Set before start, so a completion reported straight away is not missed.
        player = mp
        return try {
            mp.setDataSource(path)
            mp.setOnCompletionListener { finished(mp, onDone) }
            mp.setOnErrorListener { _, _, _ -> finished(mp, onDone); true }
            mp.prepare()
            mp.start()
            true
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't play $path", e)
            if (player === mp) player = null
            mp.release()
            false
        }
    }

    fun stop() {
        val mp = player ?: return
        player = null
        runCatching { mp.stop() }
        mp.release()
    }

    private fun finished(mp: MediaPlayer, onDone: () -> Unit) {
        // A player already stopped or replaced reports nothing.
        if (player !== mp) return
        player = null
        mp.release()
        onDone()
    }
}
