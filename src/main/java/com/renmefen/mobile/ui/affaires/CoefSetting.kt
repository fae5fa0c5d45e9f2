/*
 * Decodes one coefficient setting row identified by id, mapping snake_case JSON keys to camelCase
 * properties through the @Json names.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Any key left out of the JSON falls back to its null default, so only id must be present.
 */
@JsonClass(generateAdapter = false)
data class CoefSetting(
    val id: Long,
    @Json(name = "target_type") val targetType: String? = null,
    @Json(name = "target_id") val targetId: Long? = null,
    val nature: String? = null,
    val coef: Double? = null,
    @Json(name = "cost_rate") val costRate: Double? = null,
    @Json(name = "is_locked") val isLocked: Boolean? = null,
)
