package com.renmefen.mobile.ui.payslips

import com.squareup.moshi.JsonClass

/** Réponse de /mine. enabled:true ne garantit pas items non vides. */
@JsonClass(generateAdapter = false)
data class PayslipsPage(
    val enabled: Boolean = true,
    val source: String? = null,
    val message: String? = null,
    val items: List<PayslipItem>? = null,
)
