/*
 * Tears down the card camera when its Compose effect leaves: it sets the shared disposed flag,
 * unbinds every use case if the provider is ready, and clears the shared camera state.
 */
package com.mireRia.ui

import androidx.camera.core.Camera
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicBoolean

class CameraDisposeResult(
    private val disposed: AtomicBoolean,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val cameraState: MutableState<Camera?>
) : DisposableEffectResult {
    override fun dispose() {
        disposed.set(true)
        // The future is read only once it has completed, so get() never blocks here, and any
        // failure from it is swallowed.
        if (providerFuture.isDone) {
            runCatching { providerFuture.get().unbindAll() }
        }
        cameraState.value = null
    }
}
