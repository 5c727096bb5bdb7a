// Stand-in for the device's geocoding service: a Robolectric shadow of android.location.Geocoder
// that names the place given by the system property `mireria.location` ("lat,lng,City,Country").
package com.mireRia.host

import android.location.Address
import android.location.Geocoder
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Register with `@Config(shadows = [ShadowPlaceGeocoder::class])`. Every lookup answers the
 * configured place (the device knows that one place); none when the property is unset.
 */
@Implements(Geocoder::class)
class ShadowPlaceGeocoder {

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val place = HostPlace.fromProperty() ?: return emptyList()
        val address = Address(Locale.getDefault()).apply {
            this.latitude = latitude
            this.longitude = longitude
            locality = place.city
            countryName = place.country
        }
        return listOf(address).take(maxResults)
    }
}

/** A place given as "lat,lng,City,Country" in the system property `mireria.location`. */
data class HostPlace(val latitude: Double, val longitude: Double, val city: String, val country: String) {
    companion object {
        const val PROPERTY = "mireria.location"

        /** The configured place, or null when the property is unset or malformed. */
        fun fromProperty(): HostPlace? {
            val parts = System.getProperty(PROPERTY)?.split(",")?.map { it.trim() } ?: return null
            if (parts.size < 4) return null
            val latitude = parts[0].toDoubleOrNull() ?: return null
            val longitude = parts[1].toDoubleOrNull() ?: return null
            return HostPlace(latitude, longitude, parts[2], parts.drop(3).joinToString(", "))
        }
    }
}
