package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse du contrôle de priorité. */
@JsonClass(generateAdapter = false)
data class TicketPriorityResult(
    val id: Long?,
    val priority: String?,
    @Json(name = "priority_label") val priorityLabel: String?,
)
