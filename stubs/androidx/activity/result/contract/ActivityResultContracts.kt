// Stand-in for androidx.activity.result.contract.ActivityResultContracts (androidx.activity): the
// requests this app makes, each answered by a stand-in for the other side: the permission dialog
// answers with the permissions' current grant; the camera app and the picker take their images
// from androidx.camera.core.CameraImageSource (the folder of `mireria.camera.images`).
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.camera.core.CameraImageSource

/** The requests the app uses. */
class ActivityResultContracts private constructor() {

    /** Asks for one permission; answers whether it is granted. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun answer(context: Context, input: String): Boolean =
            context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED
    }

    /** Asks for several permissions; answers each one's grant. */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun answer(context: Context, input: Array<String>): Map<String, Boolean> =
            input.associateWith { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Takes a photo into the file of the given Uri; answers true when one was saved (false when
     * the camera has no image, like a cancelled capture).
     */
    class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun answer(context: Context, input: Uri): Boolean {
            val image = CameraImageSource.next() ?: return false
            val out = context.contentResolver.openOutputStream(input) ?: return false
            out.use { stream -> image.inputStream().use { it.copyTo(stream) } }
            return true
        }
    }

    /** Picks a file of the given MIME type; answers its Uri, or null when there is nothing to pick. */
    class GetContent : ActivityResultContract<String, Uri?>() {
        override fun answer(context: Context, input: String): Uri? =
            CameraImageSource.next()?.let { Uri.fromFile(it) }
    }
}
