/*
 * Status fields for a document, read from JSON with snake_case keys mapped through @Json names;
 * every field is nullable with a null default.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The emission_* keys are read separately from status, and at stays a raw String, not parsed as a
 * date.
 */
@JsonClass(generateAdapter = false)
data class DocPaStatus(
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "status_code") val statusCode: Int? = null,
    @Json(name = "emission_state") val emissionState: String? = null,
    @Json(name = "emission_label") val emissionLabel: String? = null,
    @Json(name = "emission_tone") val emissionTone: String? = null,
    @Json(name = "emission_error") val emissionError: String? = null,
    val attempts: Int? = null,
    val at: String? = null,
)
