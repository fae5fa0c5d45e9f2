package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One agenda entry of any type. `type` is the discriminator.
 */
@JsonClass(generateAdapter = false)
data class DayEvent(
    val type: String? = null,
    val title: String? = null,
    val start: String? = null,
    val end: String? = null,
    val color: String? = null,
    @Json(name = "all_day") val allDay: Boolean? = null,
    val badge: String? = null,
)
