/*
 * Describes one project lot as parsed from JSON, with progress and contract amount marked
 * FlexibleDouble and every field optional.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectLot(
    val id: Long? = null,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    @FlexibleDouble
    @Json(name = "progress_percent") val progressPercent: Double? = null,
    @Json(name = "progress_mode") val progressMode: String? = null,
    @FlexibleDouble
    @Json(name = "contract_amount") val contractAmount: Double? = null,
) {
    /**
     * Code A1 and name Walls give "A1 — Walls"; with both null the joined string is empty, so
     * ifBlank yields "Lot".
     */
    val label: String get() = listOfNotNull(code, name).joinToString(" — ").ifBlank { "Lot" }
}
