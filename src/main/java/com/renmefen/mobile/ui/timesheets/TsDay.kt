package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Un jour de la semaine et ses lignes de temps. */
@JsonClass(generateAdapter = false)
data class TsDay(
    val date: String,
    val label: String,
    @Json(name = "is_today") val isToday: Boolean,
    @Json(name = "is_weekend") val isWeekend: Boolean,
    val hours: Double,
    val entries: List<TsEntry>,
    // Absences payées de ce jour ; null si absentes de la réponse.
    @Json(name = "paid_absences") val paidAbsences: List<String>? = null,
)
