package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Collection totals; every key may be absent.
 */
@JsonClass(generateAdapter = false)
data class DocTotals(
    val count: Int? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
    @FlexibleDouble @Json(name = "amount_due") val amountDue: Double? = null,
)
