package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Une ligne de la feuille de temps d'une affaire : date, durée, description, créneau horaire, statut. */
@JsonClass(generateAdapter = false)
data class AffaireHourEntry(
    val id: Long,
    val date: String?,
    val hours: Double?,
    val description: String?,
    @Json(name = "start_time") val startTime: String?,
    @Json(name = "end_time") val endTime: String?,
    val status: String?,
)
