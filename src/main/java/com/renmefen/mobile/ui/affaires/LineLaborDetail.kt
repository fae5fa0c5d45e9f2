package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Main d'œuvre de la ligne (code ; libellé ; source). */
@JsonClass(generateAdapter = false)
data class LineLaborDetail(
    val code: String? = null,
    val label: String? = null,
    val source: String? = null,
)
