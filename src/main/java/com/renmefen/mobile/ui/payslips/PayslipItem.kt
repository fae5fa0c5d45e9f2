/*
 * Holds one payslip entry from the list response; entries without a valid YYYY-MM period are
 * filtered out before display.
 */
package com.renmefen.mobile.ui.payslips

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable with a null default, so a missing JSON key leaves that field null.
 */
@JsonClass(generateAdapter = false)
data class PayslipItem(
    val period: String? = null,           // "YYYY-MM", utilisé dans la route de téléchargement
    val label: String? = null,
    val status: Int? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
)
