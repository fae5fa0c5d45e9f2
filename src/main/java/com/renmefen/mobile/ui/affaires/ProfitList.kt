/*
 * Profit rows with their totals and the sort options the payload offers, each left null when its
 * key is absent.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProfitList(
    val items: List<ProfitRow>? = null,
    val totals: ProfitTotals? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
)
