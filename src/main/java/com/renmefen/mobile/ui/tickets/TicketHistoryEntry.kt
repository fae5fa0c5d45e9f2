/*
 * Moshi model of one ticket history record; the JSON key created_at fills createdAt, and changes
 * holds nested TicketHistoryChange entries.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketHistoryEntry(
    val action: String? = null,
    val description: String? = null,
    val user: String? = null,
    val changes: List<TicketHistoryChange>? = null,
    @Json(name = "created_at") val createdAt: String? = null,
)
