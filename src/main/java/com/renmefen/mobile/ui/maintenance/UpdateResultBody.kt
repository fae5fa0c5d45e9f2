/*
 * Moshi maps this result-update body with @Json keeping the snake_case wire names, and every field
 * is nullable with a null default.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, no codegen adapter is made for this class, so the Moshi instance's
 * own adapters handle it.
 */
@JsonClass(generateAdapter = false)
data class UpdateResultBody(
    val status: String? = null,
    @Json(name = "numeric_value") val numericValue: Double? = null,
    @Json(name = "text_value") val textValue: String? = null,
    @Json(name = "yes_no_value") val yesNoValue: Boolean? = null,
    @Json(name = "rating_value") val ratingValue: Int? = null,
    val observations: String? = null,
    @Json(name = "corrective_actions") val correctiveActions: String? = null,
    @Json(name = "field_name") val fieldName: String? = null,
    @Json(name = "field_value") val fieldValue: String? = null,
    @Json(name = "field_values") val fieldValues: Map<String, String>? = null,
)
