/*
 * Models a trial balance payload: the fiscal year, per-account rows and the overall debit and
 * credit totals.
 */
package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so a missing JSON key leaves that property null.
 */
@JsonClass(generateAdapter = false)
data class AcctBalance(
    @Json(name = "fiscal_year") val fiscalYear: AcctFiscalYear? = null,
    val accounts: List<AcctBalanceAccount>? = null,
    @FlexibleDouble @Json(name = "total_debit") val totalDebit: Double? = null,
    @FlexibleDouble @Json(name = "total_credit") val totalCredit: Double? = null,
    val balanced: Boolean? = null
)
