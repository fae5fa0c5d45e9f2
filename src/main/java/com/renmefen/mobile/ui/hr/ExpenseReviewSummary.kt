package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Récapitulatif de la revue de notes de frais. */
@JsonClass(generateAdapter = false)
data class ExpenseReviewSummary(
    val count: Int? = null,
    @FlexibleDouble @Json(name = "total_amount") val totalAmount: Double? = null,
    @FlexibleDouble @Json(name = "total_sanctioned") val totalSanctioned: Double? = null,
)
