/*
 * Describes a recorded signature: when and by whom it was made, the method and its label, a PDF
 * hash and an image URL.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * signed_at and signed_at_iso are kept as separate raw strings, and nothing here parses them or
 * checks that they agree.
 */
@JsonClass(generateAdapter = false)
data class PassageSignatureDto(
    @Json(name = "signed_at") val signedAt: String? = null,
    @Json(name = "signed_at_iso") val signedAtIso: String? = null,
    @Json(name = "signatory_name") val signatoryName: String? = null,
    @Json(name = "signatory_function") val signatoryFunction: String? = null,
    val method: String? = null,
    @Json(name = "method_label") val methodLabel: String? = null,
    @Json(name = "pdf_hash") val pdfHash: String? = null,
    @Json(name = "image_url") val imageUrl: String? = null,
)
