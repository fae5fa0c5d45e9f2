/*
 * Optional JSON payload about refreshing a week's presences; each field defaults to null when its
 * key is missing.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsWeekPresencesRefresh(
    val enabled: Boolean? = null,
    val detected: Int? = null,
    @Json(name = "week_start") val weekStart: String? = null,
)
