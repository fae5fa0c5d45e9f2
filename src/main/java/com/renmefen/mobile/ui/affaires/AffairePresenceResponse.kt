package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse d'enregistrement de présence. */
@JsonClass(generateAdapter = false)
data class AffairePresenceResponse(
    val id: Long,
    val date: String?,
    @Json(name = "arrived_at") val arrivedAt: String?,
    @Json(name = "left_at") val leftAt: String?,
    @Json(name = "suggested_hours") val suggestedHours: Double?,
    val status: String?,
    @Json(name = "pending_presences") val pendingPresences: Int?,
)
