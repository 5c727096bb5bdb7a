// Stand-in for CameraX's androidx.camera.core.ImageCapture (camera-core). The device stand-in: a
// capture copies the next image of `CameraImageSource` (the folder that the system property
// `mireria.camera.images` names) into the output file.
package androidx.camera.core

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The still-photo use case. */
class ImageCapture private constructor() : UseCase() {

    /**
     * Takes a picture into the options' file off the calling thread, then calls [callback] on
     * [executor]: onImageSaved, or onError when the use case isn't bound, no camera image is left
     * or the file can't be written.
     */
    fun takePicture(
        outputFileOptions: OutputFileOptions,
        executor: Executor,
        callback: OnImageSavedCallback,
    ) {
        val bound = camera != null
        shutter.execute {
            val result = runCatching {
                if (!bound) throw ImageCaptureException("Not bound to a camera")
                val image = CameraImageSource.next() ?: throw ImageCaptureException("No camera image")
                val out = outputFileOptions.file
                out.parentFile?.mkdirs()
                image.copyTo(out, overwrite = true)
                OutputFileResults()
            }
            executor.execute {
                result.fold(
                    onSuccess = { callback.onImageSaved(it) },
                    onFailure = {
                        callback.onError(it as? ImageCaptureException
                            ?: ImageCaptureException("Couldn't save the photo: ${it.message}", it))
                    },
                )
            }
        }
    }

    /** Where a capture is written. */
    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    /** The saved capture. */
    class OutputFileResults internal constructor()

    /** Result of [takePicture]. */
    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    private companion object {
        /** Captures are taken one after another, off the caller's thread, as on a device. */
        val shutter: Executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "camera-stand-in").apply { isDaemon = true }
        }
    }
}
