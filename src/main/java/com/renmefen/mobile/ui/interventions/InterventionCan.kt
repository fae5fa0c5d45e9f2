/*
 * Moshi model of two nullable intervention permission flags, manage and generate_invoice.
 */
package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InterventionCan(
    val manage: Boolean? = null,
    @Json(name = "generate_invoice") val generateInvoice: Boolean? = null,
)
