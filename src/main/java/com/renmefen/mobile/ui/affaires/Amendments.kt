/*
 * Wraps a list of amendments, the accepted total read from the JSON key total_accepted, and a map
 * of boolean flags.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class Amendments(
    val amendments: List<Amendment>? = null,
    @param:FlexibleDouble @param:Json(name = "total_accepted") val totalAccepted: Double? = null,
    val can: Map<String, Boolean>? = null,
)
