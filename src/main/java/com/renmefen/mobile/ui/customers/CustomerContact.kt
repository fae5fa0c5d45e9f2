/*
 * Holds one customer contact as decoded from JSON: identity and name parts, job details, phone and
 * email channels, and flags for primary contact, invoice, quote and marketing mailings and active
 * status. Every field is nullable with a null default, so sparse payloads still decode.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Both the single name and the separate firstName and lastName are kept exactly as received, and
 * no field is derived from another. Because generateAdapter is false, Moshi generates no adapter
 * for this class.
 */
@JsonClass(generateAdapter = false)
data class CustomerContact(
    val name: String? = null,
    val role: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val id: Long? = null,
    val civility: String? = null,
    @Json(name = "first_name") val firstName: String? = null,
    @Json(name = "last_name") val lastName: String? = null,
    @Json(name = "job_title") val jobTitle: String? = null,
    @Json(name = "phone_office") val phoneOffice: String? = null,
    val mobile: String? = null,
    @Json(name = "is_primary") val isPrimary: Boolean? = null,
    @Json(name = "receives_invoices") val receivesInvoices: Boolean? = null,
    @Json(name = "receives_quotes") val receivesQuotes: Boolean? = null,
    val department: String? = null,
    val linkedin: String? = null,
    val notes: String? = null,
    @Json(name = "receives_marketing") val receivesMarketing: Boolean? = null,
    @Json(name = "is_active") val isActive: Boolean? = null,
)
