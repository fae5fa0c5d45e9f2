/*
 * Groups the fiscal year, basis, ca3 and guide objects decoded by Moshi; periods is typed Any?, so
 * any JSON shape is accepted.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class AcctVat(
    @Json(name = "fiscal_year") val fiscalYear: AcctFiscalYear? = null,
    val basis: String? = null,
    val ca3: AcctCa3? = null,
    val periods: Any? = null,
    val guide: AcctGuide? = null,
)
