package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** One intervention of a day. */
@JsonClass(generateAdapter = false)
data class DayIntervention(
    val uuid: String? = null,
    val reference: String? = null,
    val title: String? = null,
    val status: String? = null,
    val priority: String? = null,
    @Json(name = "start_time") val startTime: String? = null,
    @Json(name = "end_time") val endTime: String? = null,
    @Json(name = "customer_name") val customerName: String? = null,
    val location: String? = null,
)
