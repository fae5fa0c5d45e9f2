package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Body push GedFileUpdate — sérialisé en JSON. */
@JsonClass(generateAdapter = false)
data class GedFileUpdateBody(
    val title: String?,
    val caption: String?,
    @Json(name = "alt_text") val altText: String?,
    val description: String?,
    val tags: List<String>,
    @Json(name = "geo_lat") val geoLat: Double?,
    @Json(name = "geo_lng") val geoLng: Double?,
    @Json(name = "geo_address") val geoAddress: String?,
    @Json(name = "clear_geo") val clearGeo: Boolean,
)
