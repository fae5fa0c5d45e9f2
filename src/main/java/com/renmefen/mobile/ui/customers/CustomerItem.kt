package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A read-only customer row.
 */
@JsonClass(generateAdapter = false)
data class CustomerItem(
    val uuid: String,
    val id: Long? = null,
    val code: String? = null,
    val name: String? = null,
    val type: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val city: String? = null,
    @Json(name = "addresses_count") val addressesCount: Int? = null,
    @Json(name = "contacts_count") val contactsCount: Int? = null,
)
