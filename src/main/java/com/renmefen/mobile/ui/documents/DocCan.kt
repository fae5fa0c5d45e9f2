package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Per-document permission flags.
 *
 * Nullable fields: the server may omit any of them.
 */
@JsonClass(generateAdapter = false)
data class DocCan(
    val view: Boolean?,
    val create: Boolean?,
    val update: Boolean?,
    val send: Boolean?,
    val pay: Boolean?,
    val convert: Boolean?,
    val manage: Boolean? = null,
    val delete: Boolean? = null,
    val accept: Boolean? = null,
    val project: Boolean? = null,
    val facturx: Boolean? = null,
    val efacture: Boolean? = null,
    @Json(name = "convert_partial") val convertPartial: Boolean? = null,
    val receive: Boolean? = null,
    @Json(name = "deposit_invoice") val depositInvoice: Boolean? = null,
    @Json(name = "final_invoice") val finalInvoice: Boolean? = null,
    @Json(name = "portal_visibility") val portalVisibility: Boolean? = null,
)
