/*
 * Holds a deposit plan decoded by Moshi from snake_case JSON keys; every field is nullable with a
 * null default.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi generates no codegen adapter for this class, so decoding
 * relies on a reflective adapter.
 */
@JsonClass(generateAdapter = false)
data class DocDepositPlan(
    val available: Boolean? = null,
    @Json(name = "default_percentage") val defaultPercentage: Double? = null,
    @Json(name = "total_ht") val totalHt: Double? = null,
    @Json(name = "already_ht") val alreadyHt: Double? = null,
    @Json(name = "left_ht") val leftHt: Double? = null,
    @Json(name = "ttc_factor") val ttcFactor: Double? = null,
    val already: List<String>? = null,
)
