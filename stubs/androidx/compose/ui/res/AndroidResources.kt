// Stand-in for Jetpack Compose Android's painterResource(id: Int) and stringResource(id: Int) in
// androidx.compose.ui.res, which Compose Multiplatform desktop lacks: they read the app's Android
// resources through LocalContext (beside desktop's own painterResource(resourcePath: String)).
package androidx.compose.ui.res

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

/** The string resource [id]. */
@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)

/** The bitmap drawable resource [id] (PNG or JPEG) as a [Painter]. */
@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalContext.current.resources
    return remember(resources, id) {
        val bitmap = BitmapFactory.decodeResource(resources, id)
            ?: throw IllegalArgumentException(
                "Resource ${resources.getResourceName(id)} is not a bitmap drawable (PNG/JPEG)"
            )
        BitmapPainter(bitmap.asImageBitmap())
    }
}
