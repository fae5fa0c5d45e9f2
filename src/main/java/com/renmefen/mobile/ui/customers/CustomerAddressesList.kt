package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/** Wrapper holding a list of addresses and a `can` map. */
@JsonClass(generateAdapter = false)
data class CustomerAddressesList(
    val items: List<CustomerAddress>? = null,
    val can: Map<String, Boolean>? = null,
)
