package com.mireRia.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The device's location for a card: coordinates from [LocationManager] and the city and country
 * from [Geocoder].
 */
object LocationProvider {

    /** A location fix; [city] and [country] are blank when the geocoder can't name the place. */
    data class Fix(
        val latitude: Double,
        val longitude: Double,
        val city: String,
        val country: String,
    )

    private const val TAG = "LocationProvider"

    /** How long to wait for a fresh fix when there is no last known one. */
    private const val FIX_TIMEOUT_MS = 15_000L

    /** True when fine or coarse location is granted. */
    fun hasPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * The most recent last known GPS or network fix, else (API 30+) one fresh fix. Null without
     * permission or a fix.
     */
    suspend fun current(context: Context): Fix? {
        if (!hasPermission(context)) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val location = lastKnown(manager) ?: freshFix(manager) ?: return null
        val (city, country) = place(context, location)
        return Fix(location.latitude, location.longitude, city, country)
    }

    private fun lastKnown(manager: LocationManager): Location? =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { provider ->
                try {
                    manager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                } catch (e: IllegalArgumentException) {
                    null // provider not on this device
                }
            }
            .maxByOrNull { it.time }

    private suspend fun freshFix(manager: LocationManager): Location? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
            ?: return null
        return withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                try {
                    // Delivered on the calling thread of the location service, so a busy main
                    // thread can't hold it up; resuming is thread-safe.
                    manager.getCurrentLocation(provider, signal, Runnable::run) { location ->
                        if (cont.isActive) cont.resume(location)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "No current location", e)
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /** City (locality, else sub-admin area) and country name; blank when geocoding fails. */
    private suspend fun place(context: Context, location: Location): Pair<String, String> =
        withContext(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION")
                val address = Geocoder(context)
                    .getFromLocation(location.latitude, location.longitude, 1)
                    ?.firstOrNull()
                val city = address?.locality?.takeIf { it.isNotBlank() } ?: address?.subAdminArea.orEmpty()
                city to address?.countryName.orEmpty()
            } catch (e: Exception) {
                Log.w(TAG, "Geocoding failed", e)
                "" to ""
            }
        }
}
