// Stand-in for androidx.core.content.ContextCompat (androidx.core): the one helper this app calls.
package androidx.core.content

import android.content.Context

/** Compatibility helpers for [Context]. */
object ContextCompat {
    /** Whether [permission] is granted: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
