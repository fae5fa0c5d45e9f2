/*
 * Moshi-mapped totals block giving line count, cost, sell and margin; every field is nullable.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageTotals(
    val lines: Int?,
    val cost: Double?,
    val sell: Double?,
    val margin: Double?,
)
