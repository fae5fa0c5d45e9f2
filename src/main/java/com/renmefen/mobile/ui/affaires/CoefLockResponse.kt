package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse de verrouillage / déverrouillage. */
@JsonClass(generateAdapter = false)
data class CoefLockResponse(
    val id: Long? = null,
    @Json(name = "is_locked") val isLocked: Boolean? = null,
)
