// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (mlkit vision-common), which no
// reachable registry serves: a bitmap and the rotation that makes it upright.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

/** An image to recognise: [bitmap] turned by [rotationDegrees] (clockwise) is upright. */
class InputImage private constructor(internal val bitmap: Bitmap, internal val rotationDegrees: Int) {
    companion object {
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees % 90 == 0) { "Rotation must be a multiple of 90" }
            return InputImage(bitmap, ((rotationDegrees % 360) + 360) % 360)
        }
    }
}
