/*
 * Holds the overall and billable expense sums, each read through the FlexibleDouble qualifier and
 * null when its key is absent.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectExpenseTotals(
    @FlexibleDouble val total: Double? = null,
    @Json(name = "total_billable") @FlexibleDouble val totalBillable: Double? = null
)
