/*
 * Holds an affaire's hour totals and budget as decoded from JSON, mapping snake_case keys to
 * camelCase fields; every value may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireHours(
    @Json(name = "my_total") val myTotal: Double?,
    @Json(name = "my_week") val myWeek: Double?,
    @Json(name = "team_week") val teamWeek: Double?,
    val budget: Double?,
    @Json(name = "my_entries") val myEntries: List<AffaireHourEntry>?,
)
