/*
 * Carries inspection counts per outcome plus a completion rate, mapped from snake_case JSON keys,
 * where any value may be null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InspectionStatsDto(
    val total: Int?,
    val conform: Int?,
    @Json(name = "non_conform") val nonConform: Int?,
    val pending: Int?,
    @Json(name = "not_applicable") val notApplicable: Int?,
    @Json(name = "completion_rate") val completionRate: Double?,
)
