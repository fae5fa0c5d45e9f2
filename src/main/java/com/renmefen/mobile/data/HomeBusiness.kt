package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Business overview (monthly revenue + summary).
@JsonClass(generateAdapter = false)
data class HomeBusiness(
    val period: String? = null,
    @Json(name = "revenue_month") val revenueMonth: Double? = null,
    @Json(name = "unpaid_count") val unpaidCount: Int? = null,
    @Json(name = "unpaid_amount") val unpaidAmount: Double? = null,
    @Json(name = "quotes_pending_count") val quotesPendingCount: Int? = null,
    @Json(name = "quotes_pending_amount") val quotesPendingAmount: Double? = null,
)
