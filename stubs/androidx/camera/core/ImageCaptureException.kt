// Stand-in for CameraX's androidx.camera.core.ImageCaptureException (camera-core).
package androidx.camera.core

/** A failed capture, reported to `ImageCapture.OnImageSavedCallback.onError`. */
class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
