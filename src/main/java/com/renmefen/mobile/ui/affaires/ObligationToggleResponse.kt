package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Réponse au basculement d'une obligation.
 */
@JsonClass(generateAdapter = false)
data class ObligationToggleResponse(
    val id: Long? = null,
    @Json(name = "is_done") val isDone: Boolean? = null,
    @Json(name = "proof_media_uuid") val proofMediaUuid: String? = null,
    @Json(name = "proof_note") val proofNote: String? = null,
)
