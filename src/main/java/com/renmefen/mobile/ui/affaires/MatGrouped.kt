/*
 * Holds grouped categories (JSON key lots), unassigned categories, totals, and a can map of
 * boolean flags.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MatGrouped(
    @Json(name = "lots") val groups: List<MatGroup>? = null,
    val unassigned: List<MatCategory>? = null,
    val totals: MatTotals? = null,
    val can: Map<String, Boolean>? = null,
)
