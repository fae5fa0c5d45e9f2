package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Result of invoicing an intervention: the issued document's
 * [documentUuid] and [documentNumber].
 */
@JsonClass(generateAdapter = false)
data class InterventionInvoiceResult(
    @param:Json(name = "document_uuid") val documentUuid: String?,
    @param:Json(name = "document_number") val documentNumber: String?,
)
