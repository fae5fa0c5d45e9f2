package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One tender of a day.
 * `daysLeft` = days until the bid submission date [dateRemise].
 */
@JsonClass(generateAdapter = false)
data class DayAppelOffre(
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    @Json(name = "date_remise") val dateRemise: String? = null,
    @FlexibleDouble @Json(name = "days_left") val daysLeft: Double? = null,
)
