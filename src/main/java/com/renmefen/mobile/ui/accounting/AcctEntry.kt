package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Une écriture du journal. */
@JsonClass(generateAdapter = false)
data class AcctEntry(
    val id: Long,
    @Json(name = "entry_number") val entryNumber: String? = null,
    @Json(name = "entry_date") val entryDate: String? = null,
    val label: String? = null,
    @Json(name = "journal_code") val journalCode: String? = null,
    @Json(name = "journal_name") val journalName: String? = null,
    @FlexibleDouble @Json(name = "total_debit") val totalDebit: Double? = null,
    @FlexibleDouble @Json(name = "total_credit") val totalCredit: Double? = null,
    val status: String? = null,
    val lines: List<AcctEntryLine>? = null,
)
