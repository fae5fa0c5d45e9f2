/*
 * Holds an invoice's uuid and number, read by Moshi from snake_case keys; either may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AInvoiceResult(
    @Json(name = "invoice_uuid") val invoiceUuid: String? = null,
    @Json(name = "invoice_number") val invoiceNumber: String? = null,
)
