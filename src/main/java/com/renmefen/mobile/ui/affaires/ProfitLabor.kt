/*
 * Planned versus real labor hours and cost for one category, read from snake_case JSON keys; an
 * absent key leaves its field null.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Nothing here derives driftPct from the planned and real values; it is kept exactly as the
 * payload sends it.
 */
@JsonClass(generateAdapter = false)
data class ProfitLabor(
    @Json(name = "category_id") val categoryId: Long? = null,
    val category: String? = null,
    @FlexibleDouble @Json(name = "planned_hours") val plannedHours: Double? = null,
    @FlexibleDouble @Json(name = "real_hours") val realHours: Double? = null,
    @FlexibleDouble @Json(name = "planned_cost") val plannedCost: Double? = null,
    @FlexibleDouble @Json(name = "real_cost") val realCost: Double? = null,
    @FlexibleDouble @Json(name = "drift_pct") val driftPct: Double? = null,
)
