/*
 * Holds profitability totals decoded from JSON, each figure nullable and null when its key is
 * absent. Every parameter carries FlexibleDouble, and the snake_case keys planned_hours and
 * margin_pct map through @Json names.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set to false, Moshi generates no adapter here, so decoding relies on a
 * reflection-based adapter.
 */
@JsonClass(generateAdapter = false)
data class ProfitTotals(
    @param:FlexibleDouble val marche: Double? = null,
    @param:FlexibleDouble val billed: Double? = null,
    @param:FlexibleDouble val labor: Double? = null,
    @param:FlexibleDouble val material: Double? = null,
    @param:FlexibleDouble val cost: Double? = null,
    @param:FlexibleDouble val margin: Double? = null,
    @param:FlexibleDouble val hours: Double? = null,
    @param:FlexibleDouble @Json(name = "planned_hours") val plannedHours: Double? = null,
    @param:FlexibleDouble @Json(name = "margin_pct") val marginPct: Double? = null,
)
