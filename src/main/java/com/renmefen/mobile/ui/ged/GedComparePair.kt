/*
 * One compared pair, with inputs indexed a and b, read from JSON; when a key is absent a, b and
 * mode fall back to 0, 1 and "binary", and every other field stays null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No adapter is generated for this class, so Moshi has to read it reflectively.
 */
@JsonClass(generateAdapter = false)
data class GedComparePair(
    val a: Int = 0,
    val b: Int = 1,
    val mode: String = "binary",
    val identical: Boolean? = null,
    @Json(name = "similarity_percent") val similarityPercent: Double? = null,
    val summary: String? = null,
    val differences: List<GedCompareDiffLine>? = null,
    val truncated: Boolean? = null,
    val pages: List<GedComparePage>? = null,
    val document: GedCompareDocument? = null,
    val notes: List<String>? = null
)
