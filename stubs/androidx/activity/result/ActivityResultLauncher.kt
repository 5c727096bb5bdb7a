// Stand-in for androidx.activity.result.ActivityResultLauncher (androidx.activity): starts the
// request that rememberLauncherForActivityResult set up.
package androidx.activity.result

/** Starts a request whose answer goes to the callback it was registered with. */
abstract class ActivityResultLauncher<I> {
    /** Starts the request with [input]. */
    abstract fun launch(input: I)
}
