/*
 * Carries only a fiscal year's id and label, both nullable.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AcctFormFiscalYear(
    val id: Long? = null,
    val label: String? = null,
)
