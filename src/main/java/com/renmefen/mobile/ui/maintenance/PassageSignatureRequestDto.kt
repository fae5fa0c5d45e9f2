/*
 * Holds a signature request parsed by Moshi from JSON, with snake_case keys mapped to camelCase
 * properties; every field is nullable and defaults to null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PassageSignatureRequestDto(
    val uuid: String? = null,
    val status: String? = null,
    @Json(name = "signatory_name") val signatoryName: String? = null,
    val email: String? = null,
    @Json(name = "sent_at") val sentAt: String? = null,
    @Json(name = "expires_at") val expiresAt: String? = null,
    @Json(name = "expires_at_iso") val expiresAtIso: String? = null
)
