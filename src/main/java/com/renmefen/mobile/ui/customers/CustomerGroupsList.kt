package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/**
 * Customer groups list response, carrying the groups as `items` or `groups`.
 */
@JsonClass(generateAdapter = false)
data class CustomerGroupsList(
    val items: List<CustomerGroup>? = null,
    val groups: List<CustomerGroup>? = null,
)
