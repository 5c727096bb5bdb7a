// Stand-in for CameraX's androidx.camera.core.MeteringPoint and MeteringPointFactory (camera-core).
package androidx.camera.core

/** A point on the camera image, as 0..1 fractions of its width and height. */
class MeteringPoint internal constructor(val x: Float, val y: Float)

/**
 * Maps view coordinates to [MeteringPoint]s, relative to a view whose current size [width] and
 * [height] give. Before the view has a size, every point maps to the centre.
 */
class MeteringPointFactory internal constructor(
    private val width: () -> Int,
    private val height: () -> Int,
) {
    fun createPoint(x: Float, y: Float): MeteringPoint {
        val w = width(); val h = height()
        if (w <= 0 || h <= 0) return MeteringPoint(0.5f, 0.5f)
        return MeteringPoint((x / w).coerceIn(0f, 1f), (y / h).coerceIn(0f, 1f))
    }
}
