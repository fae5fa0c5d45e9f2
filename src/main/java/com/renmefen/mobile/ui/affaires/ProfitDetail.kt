/*
 * Profit detail for one affaire: its profit row plus labor figures per category, read from JSON.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfitDetail(
    val affaire: ProfitRow? = null,
    @Json(name = "labor_by_category") val laborByCategory: List<ProfitLabor>? = null,
)
