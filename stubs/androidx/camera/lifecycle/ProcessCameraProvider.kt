// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (camera-lifecycle): binds
// use cases to the device stand-in's one camera.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** The process-wide camera provider. */
class ProcessCameraProvider private constructor() {
    private val camera = Camera()
    private val bound = mutableSetOf<UseCase>()

    /** Binds [useCases] to the camera chosen by [selector] and returns that camera. */
    @Suppress("UNUSED_PARAMETER")
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase,
    ): Camera = synchronized(bound) {
        useCases.forEach { it.camera = camera; bound += it }
        camera
    }

    /** Unbinds every use case; they can no longer capture. */
    fun unbindAll() = synchronized(bound) {
        bound.forEach { it.camera = null }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** The provider, ready at once (there is no camera service to connect to). */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
