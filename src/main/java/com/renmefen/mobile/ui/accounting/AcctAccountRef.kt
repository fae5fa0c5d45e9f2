package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.JsonClass

/** Référence de compte : code, nom et type. */
@JsonClass(generateAdapter = false)
data class AcctAccountRef(
    val code: String? = null,
    val name: String? = null,
    val type: String? = null,
)
