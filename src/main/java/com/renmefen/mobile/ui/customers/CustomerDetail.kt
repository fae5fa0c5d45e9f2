/*
 * Holds one customer record decoded from JSON by Moshi, with snake_case keys mapped to camelCase
 * properties through @Json names. It nests stats, addresses, contacts, notes, groups and a GED
 * reference, so one object carries all of the customer's detail data.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.ui.ged.EntityGedRef
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is nullable with a null default, so a key missing from the payload leaves that
 * property null. generateAdapter = false means Moshi generates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class CustomerDetail(
    val uuid: String? = null, val id: Long? = null, val code: String? = null,
    val stats: CustomerStats? = null,
    val name: String? = null, val type: String? = null, val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val email: String? = null, val phone: String? = null, val mobile: String? = null,
    val website: String? = null,
    @Json(name = "vat_number") val vatNumber: String? = null,
    val siret: String? = null,
    @Json(name = "legal_form") val legalForm: String? = null,
    val currency: String? = null,
    val addresses: List<CustomerAddress>? = null,
    val contacts: List<CustomerContact>? = null,
    val ged: EntityGedRef? = null,
    val civility: String? = null,
    @Json(name = "first_name") val firstName: String? = null,
    @Json(name = "last_name") val lastName: String? = null,
    @Json(name = "company_name") val companyName: String? = null,
    @Json(name = "customer_notes") val customerNotes: List<CustomerNote>? = null,
    val groups: List<CustomerGroup>? = null,
    val can: Map<String, Boolean>? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    @Json(name = "public_service_code") val publicServiceCode: String? = null,
    @Json(name = "public_engagement_number") val publicEngagementNumber: String? = null,
)
