/*
 * Carries a signatory's name and function, a signature string and a signing time under snake_case
 * JSON keys.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No parameter has a default, so callers must pass function and signing time, even when they are
 * null.
 */
@JsonClass(generateAdapter = false)
data class PassageSignBody(
    @Json(name = "signatory_name") val signatoryName: String,
    @Json(name = "signatory_function") val signatoryFunction: String?,
    val signature: String,
    @Json(name = "signed_at") val signedAt: String?,
)
