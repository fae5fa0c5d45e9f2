package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Ligne d'écriture. */
@JsonClass(generateAdapter = false)
data class AcctEntryLine(
    @Json(name = "account_code") val accountCode: String? = null,
    @Json(name = "account_name") val accountName: String? = null,
    val description: String? = null,
    @FlexibleDouble val debit: Double? = null,
    @FlexibleDouble val credit: Double? = null,
)
