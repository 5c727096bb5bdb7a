// The start (stands in for installing and opening the app on a phone): boots Robolectric as the
// Android device, sets the device up (permissions allowed, Wi-Fi connected, a speaker, optionally a
// location), builds MainActivity and shows it in a desktop window until the window is closed.
package com.mireRia.host

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.SystemClock
import com.mireRia.MainActivity
import com.mireRia.data.SettingsStore
import java.awt.GraphicsEnvironment
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource

/**
 * `mvn compile exec:exec@start` runs [main]. Settings (system properties): `mireria.camera.images`
 * (folder of card photos the camera sees), `mireria.mic.audio` (audio file the microphone hears),
 * `mireria.location` ("lat,lng,City,Country": the device's location; none when unset),
 * `mireria.backend.url` / `mireria.backend.secret` (the backend the app posts to; the app's own settings when unset).
 */
object HostLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Robolectric's runner sets java.awt.headless=true when it loads, and AWT decides once:
        // decide now, from the display, so the window can open.
        GraphicsEnvironment.isHeadless()
        val result = JUnitCore().run(HostSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The app's run on Robolectric (a JUnit test, since that is how Robolectric boots). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowMicrophone::class, ShadowPlaceGeocoder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class HostSession {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        allowRequestedPermissions(app)
        connectWifi(app)
        fitSpeaker()
        HostPlace.fromProperty()?.let { placeDevice(app, it) }
        pointAtBackend(app)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            PhoneWindow(controller.get(), "MireRia").runUntilClosed()
        } finally {
            runCatching { controller.pause().stop().destroy() }
        }
    }

    /** The user allows every permission the manifest asks for. */
    private fun allowRequestedPermissions(app: Application) {
        @Suppress("DEPRECATION")
        val requested = app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
            ?.toList()
            .orEmpty()
            .ifEmpty {
                listOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            }
        shadowOf(app).grantPermissions(*requested.toTypedArray())
    }

    /** The device is on a connected, unmetered Wi-Fi network. */
    @Suppress("DEPRECATION")
    private fun connectWifi(app: Application) {
        val connectivity = checkNotNull(app.getSystemService(ConnectivityManager::class.java))
        val wifi = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        )
        shadowOf(connectivity).setActiveNetworkInfo(wifi)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The media player plays each recording for as long as the microphone (ShadowMicrophone) recorded it. */
    private fun fitSpeaker() {
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            ShadowMicrophone.recordedMs.entries.firstOrNull { DataSource.toDataSource(it.key) == source }
                ?.let { ShadowMediaPlayer.MediaInfo(it.value, 0) }
        }
    }

    /** `mireria.backend.url` / `mireria.backend.secret`, when given, are stored as the app's backend settings. */
    private fun pointAtBackend(app: Application) {
        val settings = SettingsStore(app)
        System.getProperty("mireria.backend.url")?.takeIf { it.isNotBlank() }?.let { settings.backendUrl = it }
        System.getProperty("mireria.backend.secret")?.takeIf { it.isNotBlank() }?.let { settings.sharedSecret = it }
    }

    /** The device has a GPS fix at [place]; its geocoder names the place (ShadowPlaceGeocoder). */
    private fun placeDevice(app: Application, place: HostPlace) {
        val locationManager = checkNotNull(app.getSystemService(LocationManager::class.java))
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = place.latitude
            longitude = place.longitude
            accuracy = 10f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        }
    }
}
