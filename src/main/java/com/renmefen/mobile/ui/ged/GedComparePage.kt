/*
 * Compared page: number defaulting to 1, diffPercent from diff_percent defaulting to 0.0, zones
 * and images.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedComparePage(
    val page: Int = 1,
    @Json(name = "diff_percent") val diffPercent: Double = 0.0,
    val zones: List<GedCompareZone>? = null,
    val images: GedCompareImages? = null,
)
