/*
 * Holds one inspection result from JSON, with its nested checkpoint, element and photos. Two
 * getters derive a display title and an input type, each falling back when the checkpoint is
 * missing.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InspectionResultDto(
    val id: Long,
    val status: String?,
    @Json(name = "numeric_value") val numericValue: String?,
    @Json(name = "text_value") val textValue: String?,
    @Json(name = "yes_no_value") val yesNoValue: Boolean?,
    @Json(name = "rating_value") val ratingValue: Int?,
    val observations: String?,
    @Json(name = "corrective_actions") val correctiveActions: String?,
    @Json(name = "inspected_at") val inspectedAt: String?,
    val checkpoint: CheckpointDto?,
    val element: InspectionElementDto?,
    val photos: List<InspectionPhotoDto>? = null,
    @Json(name = "field_values") val fieldValues: Map<String, String>? = null,
    @Json(name = "inspected_at_iso") val inspectedAtIso: String? = null,
    val version: String? = null,
) {
    /**
     * The checkpoint title wins, then the element name. With id 42 and neither present, the title
     * is "Point #42".
     */
    val title: String get() = checkpoint?.title ?: element?.name ?: "Point #$id"

    // Falls back to guessing the input type from whichever value is set.
    val inputType: String
        get() = checkpoint?.type ?: when {
            // The checks run in order, so a result with both numericValue "3.5" and textValue set
            // reports "value". With no value set, it falls through to "conform".
            numericValue != null -> "value"
            yesNoValue != null -> "yes_no"
            ratingValue != null -> "rating"
            textValue != null -> "text"
            else -> "conform"
        }
}
