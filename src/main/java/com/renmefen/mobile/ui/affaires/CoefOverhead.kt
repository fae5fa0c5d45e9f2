package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Un poste de frais généraux. */
@JsonClass(generateAdapter = false)
data class CoefOverhead(
    val id: Long? = null,
    val label: String? = null,
    val mode: String? = null,
    val rate: Double? = null,
    val base: String? = null,
    val amount: Double? = null,
    val frozen: Boolean? = null,
)
