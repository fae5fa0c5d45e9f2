/*
 * Holds a JSON summary of a count plus two totals; each field defaults to null when its key is
 * absent.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SubSummary(
    val count: Int? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
    @FlexibleDouble @Json(name = "total_due") val totalDue: Double? = null,
)
