// Stand-in for the device microphone: a Robolectric shadow of android.media.MediaRecorder
// (Robolectric's own ShadowMediaRecorder writes no file). When a recording stops, the file at the
// output path gets the audio of the file that the system property `mireria.mic.audio` names, and
// [ShadowMicrophone.recordedMs] how long it was recorded.
package com.mireRia.host

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Register with `@Config(shadows = [ShadowMicrophone::class])`. Without the property (or with a
 * missing file) the recording is a tiny MPEG-4 audio header, so a file still exists.
 */
@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {

    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        recordedMs[path] = (SystemClock.elapsedRealtime() - startedAt).toInt()
        val source = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File)
        val out = File(path)
        if (source != null && source.isFile) source.copyTo(out, overwrite = true) else out.writeBytes(PLACEHOLDER)
    }

    companion object {
        /** The system property naming the audio file the microphone "hears". */
        const val PROPERTY = "mireria.mic.audio"

        /** How long each recording ran, in milliseconds, by its file's path. */
        val recordedMs = ConcurrentHashMap<String, Int>()

        /** An MPEG-4 `ftyp` box for M4A audio. */
        private val PLACEHOLDER = byteArrayOf(0, 0, 0, 24) +
            "ftypM4A ".toByteArray() + byteArrayOf(0, 0, 0, 0) + "M4A isom".toByteArray()
    }
}
