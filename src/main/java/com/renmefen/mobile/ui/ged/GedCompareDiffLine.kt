package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** One line of a compare diff; fields absent on the wire come through null. */
@JsonClass(generateAdapter = false)
data class GedCompareDiffLine(
    val type: String? = null,
    @Json(name = "line_a") val lineA: Int? = null,
    @Json(name = "line_b") val lineB: Int? = null,
    val old: String? = null,
    val new: String? = null,
)
