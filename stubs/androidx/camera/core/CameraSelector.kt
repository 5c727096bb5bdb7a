// Stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core). The device stand-in
// has one camera, the back one.
package androidx.camera.core

/** Chooses the camera to bind. */
class CameraSelector private constructor() {
    companion object {
        /** The back camera. */
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
