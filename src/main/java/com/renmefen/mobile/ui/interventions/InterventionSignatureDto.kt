/*
 * Carries an intervention's signature details as read from JSON: image URL, signatory name and
 * function, and the signing time.
 */
package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Because every parameter defaults to null, Kotlin also gives this class a no-argument
 * constructor.
 */
@JsonClass(generateAdapter = false)
data class InterventionSignatureDto(
    @Json(name = "image_url") val imageUrl: String? = null,
    @Json(name = "signatory_name") val signatoryName: String? = null,
    @Json(name = "signatory_function") val signatoryFunction: String? = null,
    @Json(name = "signed_at") val signedAt: String? = null,
)
