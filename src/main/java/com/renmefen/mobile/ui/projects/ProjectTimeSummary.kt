package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Résumé (`summary`) — heures totales, heures approuvées et nombre d'entrées soumises. */
@JsonClass(generateAdapter = false)
data class ProjectTimeSummary(
    @FlexibleDouble val hours: Double? = null,
    @FlexibleDouble @Json(name = "approved_hours") val approvedHours: Double? = null,
    @Json(name = "submitted_count") val submittedCount: Int? = null,
)
