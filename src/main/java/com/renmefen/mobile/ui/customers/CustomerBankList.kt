package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/** Wrapper holding a list of bank accounts and a `can` map. */
@JsonClass(generateAdapter = false)
data class CustomerBankList(
    val items: List<CustomerBankAccount>? = null,
    val can: Map<String, Boolean>? = null,
)
