package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Règles de saisie : seuils d'heures et valeur par défaut. */
@JsonClass(generateAdapter = false)
data class TsRules(
    @Json(name = "min_hours") val minHours: Double?,
    @Json(name = "max_hours") val maxHours: Double?,
    @Json(name = "weekly_threshold") val weeklyThreshold: Double?,
    @Json(name = "default_hours") val defaultHours: Double? = null,
)
