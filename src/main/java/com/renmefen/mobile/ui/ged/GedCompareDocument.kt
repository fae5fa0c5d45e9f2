/*
 * Full comparison result: two GedCompareDocHead headers, the compared lines, and totals and counts
 * keyed by string.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCompareDocument(
    val a: GedCompareDocHead? = null,
    val b: GedCompareDocHead? = null,
    val lines: List<GedCompareDocLine>? = null,
    val totals: Map<String, GedCompareDocTotal>? = null,
    val counts: Map<String, Int>? = null,
)
