package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Result of a ticket status change. */
@JsonClass(generateAdapter = false)
data class TicketStatusResult(val id: Long?, val status: String?, @Json(name = "status_label") val statusLabel: String?)
