package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.DayEvent
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse de planning : bornes de la période, accès employé et évènements. */
@JsonClass(generateAdapter = false)
data class PlanningPayload(
    val from: String? = null,
    val to: String? = null,
    @Json(name = "has_employee") val hasEmployee: Boolean? = null,
    val events: List<DayEvent>? = null,
)
