/*
 * Per-customer counts and amounts, decoded by Moshi. Each field is nullable and defaults to null,
 * so missing keys decode without failing.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerStats(
    val documents: Int? = null,
    val affaires: Int? = null,
    val tickets: Int? = null,
    @FlexibleDouble @Json(name = "invoiced_ttc") val invoicedTtc: Double? = null,
    @FlexibleDouble val outstanding: Double? = null
)
