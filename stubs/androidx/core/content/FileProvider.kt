// Stand-in for androidx.core.content.FileProvider (androidx.core). Android hands another app (the
// camera) a content Uri that the provider maps back to the file; the stand-in apps here run in
// this process, so the Uri is the file's own file Uri.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

/** Shares app files with other apps by Uri. */
object FileProvider {
    /** The Uri through which [file] is written and read. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getUriForFile(context: Context, authority: String, file: File): Uri = Uri.fromFile(file)
}
