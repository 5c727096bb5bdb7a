// Stand-in for CameraX's androidx.camera.core.Camera (androidx.camera:camera-core), which no
// reachable registry serves. The device stand-in: one back camera whose control takes focus requests.
package androidx.camera.core

/** A camera bound by `ProcessCameraProvider.bindToLifecycle`. */
class Camera internal constructor() {
    /** Focus and metering control of this camera. */
    val cameraControl: CameraControl = CameraControl()
}
