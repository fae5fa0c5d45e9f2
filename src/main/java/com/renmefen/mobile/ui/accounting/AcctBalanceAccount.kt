package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Account row in the trial balance. */
@JsonClass(generateAdapter = false)
data class AcctBalanceAccount(
    val code: String? = null,
    val name: String? = null,
    val type: String? = null,
    @Json(name = "class") val klass: String? = null,
    @FlexibleDouble val debit: Double? = null,
    @FlexibleDouble val credit: Double? = null,
    @FlexibleDouble val balance: Double? = null
)
