/*
 * Describes one maintenance checkpoint decoded from JSON, with its unit, bounds, flags and
 * optional input fields. It also derives two display strings: a title and a one-line summary of
 * the checkpoint's properties.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Point de contrôle. */
@JsonClass(generateAdapter = false)
data class CheckpointDto(
    val id: Long?,
    val code: String?,
    val name: String?,
    val type: String?,
    val unit: String?,
    @FlexibleDouble @Json(name = "min_value") val minValue: Double?,
    @FlexibleDouble @Json(name = "max_value") val maxValue: Double?,
    @Json(name = "is_required") val isRequired: Boolean?,
    @Json(name = "is_blocking") val isBlocking: Boolean?,
    val instructions: String? = null,
    @Json(name = "measurement_only") val measurementOnly: Boolean? = null,
    val fields: List<CheckpointFieldDto>? = null,
) {
    /**
     * Takes the name unless it is null or blank, then the code on the same test, then the fixed
     * French label; e.g. name "  " and code "P1" give "P1".
     */
    val title: String get() = name?.takeUnless { it.isBlank() } ?: code?.takeUnless { it.isBlank() } ?: "Point de contrôle"
    /**
     * A part is dropped when its value is null, blank or not true, and the rest are joined with "
     * · ". An isRequired of false and an isBlocking of null both add nothing.
     */
    val meta: String get() = listOfNotNull(
        checkpointTypeLabel(type),
        unit?.takeIf { it.isNotBlank() }?.let { "unité : $it" },
        minValue?.let { "min " + fmtNum(it) },
        maxValue?.let { "max " + fmtNum(it) },
        if (isRequired == true) "obligatoire" else null,
        if (isBlocking == true) "bloquant" else null,
    ).joinToString(" · ")
}
