package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Coef appliqué à la ligne. */
@JsonClass(generateAdapter = false)
data class LineCoefDetail(
    @param:FlexibleDouble val applied: Double? = null,
    @param:FlexibleDouble val coef: Double? = null,
    @param:FlexibleDouble @Json(name = "cost_rate") val costRate: Double? = null,
    @param:FlexibleDouble @Json(name = "cost_unit") val costUnit: Double? = null,
    val source: String? = null,
)
