/*
 * Holds one row of a ledger listing that Moshi decodes from JSON, with snake_case keys mapped to
 * camelCase properties.
 */
package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so any key missing from the JSON stays null.
 */
@JsonClass(generateAdapter = false) data class AcctLedgerLine(
    @Json(name = "entry_number") val entryNumber: String? = null,
    @Json(name = "entry_date") val entryDate: String? = null,
    @Json(name = "journal_code") val journalCode: String? = null,
    val label: String? = null,
    @FlexibleDouble val debit: Double? = null,
    @FlexibleDouble val credit: Double? = null,
    @FlexibleDouble val running: Double? = null,
)
