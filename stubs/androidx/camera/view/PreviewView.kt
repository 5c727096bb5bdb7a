// Stand-in for CameraX's androidx.camera.view.PreviewView (camera-view): the view that shows the
// preview. The device stand-in streams no frames, so it stays black.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

/** Shows the camera preview and maps taps on it to metering points. */
class PreviewView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.BLACK)
    }

    /** Maps this view's coordinates to metering points. */
    val meteringPointFactory: MeteringPointFactory = MeteringPointFactory({ width }, { height })

    /** The surface provider to hand to `Preview.setSurfaceProvider`. */
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
