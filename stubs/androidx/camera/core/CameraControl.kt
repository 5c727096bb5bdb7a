// Stand-in for CameraX's androidx.camera.core.CameraControl (camera-core). There is no lens here:
// a focus request is taken and finishes at once.
package androidx.camera.core

import android.util.Log
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** Controls of a bound [Camera]. */
class CameraControl internal constructor() {
    /** Focuses and meters at the action's point; the returned future completes with the action. */
    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringAction> {
        Log.d("CameraStandIn", "focus at (${action.point.x}, ${action.point.y}), " +
            "auto-cancel after ${action.autoCancelDurationMs} ms")
        return Futures.immediateFuture(action)
    }
}
