/*
 * Groups a fiscal year with lists of journal, account and cost-center references, read from
 * snake_case JSON keys where names differ.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A missing key leaves its list null rather than empty.
 */
@JsonClass(generateAdapter = false)
data class AcctFormOptions(
    @Json(name = "fiscal_year") val fiscalYear: AcctFormFiscalYear? = null,
    val journals: List<AcctFormRef>? = null,
    val accounts: List<AcctFormRef>? = null,
    @Json(name = "cost_centers") val costCenters: List<AcctFormRef>? = null,
)
