package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/**
 * A customer's contacts. Both fields may be absent.
 */
@JsonClass(generateAdapter = false)
data class CustomerContactsList(
    val items: List<CustomerContact>? = null,
    /** The `can` permission flags. */
    val can: Map<String, Boolean>? = null,
)
