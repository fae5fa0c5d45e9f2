package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Assign request body: {assigned_to: number | null}. */
@JsonClass(generateAdapter = false)
data class TicketAssignBody(@Json(name = "assigned_to") val assignedTo: Long?)
