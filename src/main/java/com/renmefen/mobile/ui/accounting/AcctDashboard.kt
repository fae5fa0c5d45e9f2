/*
 * Bundles KPIs, entry counts, recent entries and the fiscal year, and each stays null when its
 * JSON key is absent.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AcctDashboard(
    val kpis: AcctKpis? = null,
    val counts: AcctCounts? = null,
    val recent: List<AcctEntry>? = null,
    @Json(name = "fiscal_year") val fiscalYear: AcctFiscalYear? = null
)
