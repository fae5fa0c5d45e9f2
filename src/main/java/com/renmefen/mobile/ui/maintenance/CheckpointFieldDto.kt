/*
 * Describes one input field of a checkpoint, with its type, options, bounds and unit, and picks
 * the label to show.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Un champ d'un point de contrôle.
 */
@JsonClass(generateAdapter = false)
data class CheckpointFieldDto(
    val name: String,
    val label: String?,
    val type: String?,
    val options: List<String>? = null,
    val required: Boolean? = null,
    val min: Double? = null,
    val max: Double? = null,
    val unit: String? = null,
    @Json(name = "max_value") val maxValue: Int? = null,
) {
    /**
     * Uses the label unless it is null or blank, then the non-null name; e.g. label "" with name
     * "temp" shows "temp".
     */
    val displayLabel: String get() = label?.takeUnless { it.isBlank() } ?: name
}
