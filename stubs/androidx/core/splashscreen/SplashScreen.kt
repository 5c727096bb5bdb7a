// Stand-in for androidx.core.splashscreen.SplashScreen (core-splashscreen). On Android the system
// splash (window background and icon) shows until the first frame; the host has no system splash
// window, so installing it only hands back the activity's splash screen object.
package androidx.core.splashscreen

import android.app.Activity

/** The splash screen of [activity]. */
class SplashScreen private constructor(val activity: Activity) {
    companion object {
        /** Installs the splash screen on this activity; call before `super.onCreate`. */
        @JvmStatic
        fun Activity.installSplashScreen(): SplashScreen = SplashScreen(this)
    }
}
