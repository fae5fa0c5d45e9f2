/*
 * Holds a send-for-signature reply: a uuid, the nested signature request, a mailed flag and a sign
 * URL, all nullable.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PassageSendForSignatureResultDto(
    val uuid: String? = null,
    @Json(name = "signature_request") val signatureRequest: PassageSignatureRequestDto? = null,
    val mailed: Boolean? = null,
    @Json(name = "sign_url") val signUrl: String? = null,
)
