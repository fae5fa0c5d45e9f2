package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The `sla` satellite — the SLA's id, name and first-response + resolution targets. */
@JsonClass(generateAdapter = false)
data class TicketSlaRef(
    val id: Long? = null,
    val name: String? = null,
    @Json(name = "first_response_hours") val firstResponseHours: Any? = null,
    @Json(name = "resolution_hours") val resolutionHours: Any? = null,
)
