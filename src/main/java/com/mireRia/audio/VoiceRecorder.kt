package com.mireRia.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * Records one conversation at a time from the microphone into an AAC `.m4a` file under
 * `filesDir/voice`. Durations come from [SystemClock.elapsedRealtime].
 */
object VoiceRecorder {

    /** A finished recording: the file and how long it ran. */
    data class Recording(val path: String, val durationMs: Long)

    private const val TAG = "VoiceRecorder"

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val isRecording: Boolean get() = recorder != null

    /**
     * Starts a new recording. Returns false when the microphone can't be opened; a recording
     * already running is kept and counts as started.
     */
    fun start(context: Context): Boolean {
        if (isRecording) return true
        val dir = File(context.filesDir, "voice").apply { mkdirs() }
        val out = File(dir, "visit_${System.currentTimeMillis()}.m4a")
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(44_100)
            mr.setAudioEncodingBitRate(64_000)
            mr.setOutputFile(out.absolutePath)
            mr.prepare()
            mr.start()
            recorder = mr
            file = out
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't start recording", e)
            mr.release()
            out.delete()
            false
        }
    }

    /**
     * Stops and keeps the recording. Null when nothing was recording or the file is missing or
     * empty (an empty file is deleted).
     */
    fun stop(): Recording? {
        val out = file ?: return null
        val durationMs = elapsedMs()
        val stopped = finish()
        if (!stopped || !out.exists() || out.length() == 0L) {
            out.delete()
            return null
        }
        return Recording(out.absolutePath, durationMs)
    }

    /** Stops the recording and deletes its file. */
    fun cancel() {
        val out = file ?: return
        finish()
        out.delete()
    }

    /** How long the current recording has run, 0 when not recording. */
    fun elapsedMs(): Long =
        if (isRecording) (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L) else 0L

    /** Formats [ms] as minutes and seconds, e.g. 65_000 -> "1:05". */
    fun formatDuration(ms: Long): String {
        val seconds = ms.coerceAtLeast(0L) / 1000
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Stops and releases the recorder and clears the state. Returns false when stopping failed,
     * for example right after start with no audio written yet.
     */
    private fun finish(): Boolean {
        val mr = recorder
        recorder = null
        file = null
        startedAt = 0L
        if (mr == null) return false
        return try {
            mr.stop()
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "Couldn't stop recording", e)
            false
        } finally {
            mr.release()
        }
    }
}
