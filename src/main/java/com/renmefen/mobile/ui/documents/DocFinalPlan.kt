/*
 * Holds a final plan decoded by Moshi, where keys such as remaining_ht map onto camelCase fields;
 * all fields are nullable with null defaults, so callers must handle absent values.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocFinalPlan(
    val available: Boolean? = null,
    @Json(name = "remaining_ht") val remainingHt: Double? = null,
    @Json(name = "deducted_ht") val deductedHt: Double? = null,
    val deducted: List<String>? = null,
    @Json(name = "not_deducted") val notDeducted: List<String>? = null,
    val existing: List<String>? = null,
    @Json(name = "confirm_message") val confirmMessage: String? = null,
)
