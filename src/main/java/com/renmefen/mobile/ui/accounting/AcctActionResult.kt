package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse d'une action d'écriture (post / validate / reverse / delete). */
@JsonClass(generateAdapter = false)
data class AcctActionResult(
    val id: Long? = null,
    @Json(name = "entry_number") val entryNumber: String? = null,
    val status: String? = null,
    @Json(name = "reversal_id") val reversalId: Long? = null,
    @Json(name = "reversal_number") val reversalNumber: String? = null,
)
