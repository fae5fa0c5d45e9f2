/*
 * Top-level comparison response holding the items and their pairwise results, both optional.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCompareResult(
    val items: List<GedCompareItem>? = null,
    val pairs: List<GedComparePair>? = null
)
