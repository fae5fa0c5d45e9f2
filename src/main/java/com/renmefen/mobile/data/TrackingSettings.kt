package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TrackingSettings(
    val enabled: Boolean? = false,
    @Json(name = "interval_s") val intervalS: Int? = null,
    @Json(name = "min_distance_m") val minDistanceM: Int? = null,
    @Json(name = "hours_restrict") val hoursRestrict: Boolean? = null,
    @Json(name = "hours_start") val hoursStart: String? = null,
    @Json(name = "hours_end") val hoursEnd: String? = null,
    val days: String? = null,
    @Json(name = "retention_days") val retentionDays: Int? = null,
) { companion object { val disabled = TrackingSettings(enabled = false) } }
