// Stand-in for CameraX's androidx.camera.core.CameraSelector (camera-core). The device stand-in
// has one camera, the back one.
package androidx.camera.core

/** Chooses the camera to bind. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        private const val LENS_FACING_BACK = 1

        /** The back camera. */
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
