package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Corps de requête de présence (arrivée et départ). */
@JsonClass(generateAdapter = false)
data class AffairePresenceBody(
    @Json(name = "arrived_at") val arrivedAt: String?,
    @Json(name = "left_at") val leftAt: String?,
)
