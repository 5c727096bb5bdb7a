// Stand-in for CameraX's androidx.camera.core.UseCase (camera-core): the base of Preview and
// ImageCapture, bound to a camera by ProcessCameraProvider.bindToLifecycle.
package androidx.camera.core

/** A use of the camera; [camera] is set while it is bound. */
abstract class UseCase internal constructor() {
    @Volatile
    internal var camera: Camera? = null
}
