/*
 * Moshi model of a customer's purchase totals: a plain Int count and four amounts read through the
 * @FlexibleDouble qualifier, every field nullable with a null default.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerPurchaseStats(
    val count: Int? = null,
    @FlexibleDouble @Json(name = "total_ht") val totalHt: Double? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
    @FlexibleDouble val paid: Double? = null,
    @FlexibleDouble val pending: Double? = null,
)
