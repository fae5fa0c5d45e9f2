package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── Grand livre (lecture seule) ─────────────────────────────────────────────
@JsonClass(generateAdapter = false) data class AcctLedger(
    val account: AcctAccountRef? = null,
    val lines: List<AcctLedgerLine>? = null,
    @FlexibleDouble @Json(name = "total_debit") val totalDebit: Double? = null,
    @FlexibleDouble @Json(name = "total_credit") val totalCredit: Double? = null,
    @FlexibleDouble val balance: Double? = null,
    val message: String? = null,
)
