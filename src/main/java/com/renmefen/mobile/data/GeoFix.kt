package com.renmefen.mobile.data

import java.util.Locale

/**
 * A single GPS fix: coordinates plus an optional human-readable address.
 */
data class GeoFix(
    val lat: Double,
    val lng: Double,
    /** Human-readable address, if available. */
    val address: String? = null,
) {
    /** The address, or the coordinates formatted to five decimals when there is none. */
    val label: String
        get() = address ?: "%.5f, %.5f".format(Locale.US, lat, lng)

    /**
     * Upload fields `geo_lat` / `geo_lng`, plus `geo_address` only when an
     * address is known.
     */
    fun toUploadFields(): Map<String, String> = buildMap {
        // Double.toString always uses a dot separator; the label needs Locale.US to get the same.
        put("geo_lat", lat.toString())
        put("geo_lng", lng.toString())
        address?.let { put("geo_address", it) }
    }
}
