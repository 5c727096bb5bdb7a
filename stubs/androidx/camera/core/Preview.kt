// Stand-in for CameraX's androidx.camera.core.Preview (camera-core). The device stand-in streams
// no frames, so the preview shows nothing and the surface provider it is given goes unused.
package androidx.camera.core

/** The live preview use case. */
class Preview private constructor() : UseCase() {
    /** Receives the preview stream (PreviewView's). */
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) {
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
