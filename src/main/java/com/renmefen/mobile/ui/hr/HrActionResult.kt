package com.renmefen.mobile.ui.hr

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Résultat d'une action HR. */
@JsonClass(generateAdapter = false)
data class HrActionResult(
    val id: Long? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
)
