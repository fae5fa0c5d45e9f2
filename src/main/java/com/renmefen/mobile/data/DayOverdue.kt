package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Overdue invoices: count and amount due. */
@JsonClass(generateAdapter = false)
data class DayOverdue(
    val count: Int? = null,
    @Json(name = "amount_due") val amountDue: Double? = null,
)
