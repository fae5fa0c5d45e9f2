package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** One selectable SLA with its priority and response/resolution targets. */
@JsonClass(generateAdapter = false)
data class TicketSlaOption(
    val id: Long,
    val name: String? = null,
    val priority: String? = null,
    @Json(name = "first_response_hours") val firstResponseHours: Any? = null,
    @Json(name = "resolution_hours") val resolutionHours: Any? = null,
)
