/*
 * Moshi model of one customer address, holding both a short label and line form and a structured
 * form; every field is nullable with a null default, so absent keys stay null.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The JSON keys default and is_default map to separate properties, isDefault and isDefaultFlag,
 * and nothing here reconciles them.
 */
@JsonClass(generateAdapter = false)
data class CustomerAddress(
    val label: String? = null,
    val line: String? = null,
    @Json(name = "default") val isDefault: Boolean? = null,
    val id: Long? = null,
    val type: String? = null,
    @Json(name = "custom_label") val customLabel: String? = null,
    @Json(name = "address_line1") val addressLine1: String? = null,
    @Json(name = "address_line2") val addressLine2: String? = null,
    @Json(name = "postal_code") val postalCode: String? = null,
    val city: String? = null,
    val country: String? = null,
    val instructions: String? = null,
    @Json(name = "is_default") val isDefaultFlag: Boolean? = null,
)
