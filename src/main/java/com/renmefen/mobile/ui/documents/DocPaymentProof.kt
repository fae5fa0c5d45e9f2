package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** [DTO] A proof attachment on a payment. */
@JsonClass(generateAdapter = false)
data class DocPaymentProof(
    @Json(name = "media_uuid") val mediaUuid: String? = null,
    val name: String? = null,
    val url: String? = null,
)
