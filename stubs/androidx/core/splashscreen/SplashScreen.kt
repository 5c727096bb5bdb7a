// Stand-in for androidx.core.splashscreen.SplashScreen (core-splashscreen). On Android the system
// splash (window background and icon) shows until the first frame; the host has no system splash
// window, so installing it only hands back the activity's splash screen object.
package androidx.core.splashscreen

import android.app.Activity

/** An activity's splash screen. */
class SplashScreen private constructor() {
    companion object {
        /** Installs the splash screen on this activity; call before `super.onCreate`. */
        @JvmStatic
        fun Activity.installSplashScreen(): SplashScreen = SplashScreen()
    }
}
