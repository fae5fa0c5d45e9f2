package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The assign response: {id, assignee_name}. */
@JsonClass(generateAdapter = false)
data class TicketAssignResult(val id: Long?, @Json(name = "assignee_name") val assigneeName: String?)
