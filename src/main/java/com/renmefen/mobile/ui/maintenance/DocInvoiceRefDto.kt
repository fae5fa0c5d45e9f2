package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Référence de facture. */
@JsonClass(generateAdapter = false)
data class DocInvoiceRefDto(
    @Json(name = "document_uuid") val documentUuid: String?,
    val number: String?,
)
