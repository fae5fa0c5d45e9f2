package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse de `GET api/v1/mobile/home` : non lus par canal, aperçu commercial et heures. */
@JsonClass(generateAdapter = false)
data class HomeSummary(
    val unread: HomeUnread? = null,
    val business: HomeBusiness? = null,
    val timesheets: HomeTimesheets? = null,
)

/** Non lus de la messagerie par canal, et des notifications. */
@JsonClass(generateAdapter = false)
data class HomeUnread(
    val general: Int? = null,
    val projects: Int? = null,
    val affaires: Int? = null,
    val notifications: Int? = null,
)

@JsonClass(generateAdapter = false)
data class HomeTimesheets(
    @Json(name = "pending_presences") val pendingPresences: Int? = null,
    @Json(name = "weeks_to_submit") val weeksToSubmit: List<HomeWeekToSubmit>? = null,
    @Json(name = "this_week_hours") val thisWeekHours: Double? = null,
    @Json(name = "late_count") val lateCount: Int? = null,
    @Json(name = "late_days") val lateDays: List<HomeLateDay>? = null,
)

/** Semaine à soumettre ou à renvoyer (statut `rejected`). */
@JsonClass(generateAdapter = false)
data class HomeWeekToSubmit(
    @Json(name = "week_start") val weekStart: String? = null,
    @Json(name = "week_end") val weekEnd: String? = null,
    @Json(name = "week_number") val weekNumber: Int? = null,
    val status: String? = null,
    @Json(name = "total_hours") val totalHours: Double? = null,
)
