package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Réponse przy lapin d'una akcja d'intervention. `statusVersion` kōrèspond a `status_version`.
 */
@JsonClass(generateAdapter = false)
data class InterventionActionResult(
    val uuid: String? = null,
    val status: String? = null,
    @Json(name = "status_version") val statusVersion: String? = null,
    @Json(name = "signed_at") val signedAt: String? = null,
    @Json(name = "signature_version") val signatureVersion: String? = null,
)
