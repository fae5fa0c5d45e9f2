package com.renmefen.mobile.ui.map

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A map pin. */
@JsonClass(generateAdapter = false)
data class MapMarker(
    val id: String,
    @FlexibleDouble val lat: Double? = null,
    @FlexibleDouble val lng: Double? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val badge: String? = null,
    val color: String? = null,
    val address: String? = null,
    val meta: String? = null,
    val url: String? = null,
    @Json(name = "marker_type") val markerType: String? = null,
    @Json(name = "ref_type") val refType: String? = null,
    val ref: String? = null,
)
