/*
 * Holds a decoded vehicle position: an address, FlexibleDouble-annotated lat and lng, and an at
 * string.
 */
package com.renmefen.mobile.ui.fleet

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class VehiclePosition(
    val address: String? = null,
    @FlexibleDouble val lat: Double? = null,
    @FlexibleDouble val lng: Double? = null,
    val at: String? = null,
)
