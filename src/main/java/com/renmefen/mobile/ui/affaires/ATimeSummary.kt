/*
 * Aggregate time figures parsed from JSON. Both hour fields are read through FlexibleDouble, and
 * any absent field stays null.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ATimeSummary(
    @FlexibleDouble val hours: Double? = null,
    @FlexibleDouble @Json(name = "approved_hours") val approvedHours: Double? = null,
    @Json(name = "pending_count") val pendingCount: Int? = null,
)
