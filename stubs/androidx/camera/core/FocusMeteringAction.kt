// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction (camera-core): a focus request at
// one metering point, cancelled automatically after a duration.
package androidx.camera.core

import java.util.concurrent.TimeUnit

/** A request to focus and meter at [point]. */
class FocusMeteringAction private constructor(
    val point: MeteringPoint,
    val autoCancelDurationMs: Long,
) {
    class Builder(private val point: MeteringPoint) {
        private var autoCancelMs = 5000L

        fun setAutoCancelDuration(duration: Long, timeUnit: TimeUnit): Builder {
            autoCancelMs = timeUnit.toMillis(duration)
            return this
        }

        fun build(): FocusMeteringAction = FocusMeteringAction(point, autoCancelMs)
    }
}
