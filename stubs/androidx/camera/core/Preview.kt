// Stand-in for CameraX's androidx.camera.core.Preview (camera-core). The device stand-in streams
// no frames, so the preview shows nothing; it only keeps the surface provider it is given.
package androidx.camera.core

/** The live preview use case. */
class Preview private constructor() : UseCase() {
    /** Receives the preview stream (PreviewView's). */
    interface SurfaceProvider

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}
