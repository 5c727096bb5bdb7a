package com.mireRia.ui

import androidx.camera.core.Camera
import androidx.camera.core.FocusMeteringAction
import androidx.camera.view.PreviewView
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.TimeUnit

/**
 * Tap-to-focus for the card camera: tapping the preview asks the camera to focus
 * and meter at that spot, auto-cancelled after 3 seconds.
 */
internal suspend fun PointerInputScope.tapToFocus(
    previewView: PreviewView,
    cameraState: MutableState<Camera?>,
) {
    detectTapGestures { offset ->
        val factory = previewView.meteringPointFactory
        // The tap offset is mapped by the preview's own factory, so taps are measured in preview
        // view coordinates.
        val point = factory.createPoint(offset.x, offset.y)
        // Before the camera is bound, or after dispose clears it, the state is null and the tap is
        // silently ignored.
        cameraState.value?.cameraControl?.startFocusAndMetering(
            FocusMeteringAction.Builder(point)
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build(),
        )
    }
}
