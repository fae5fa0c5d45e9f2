/*
 * Holds one field change from a ticket's history, read by Moshi from JSON.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The JSON keys "old" and "new" map to untyped values, so each can hold any JSON shape, and both
 * default to null when missing.
 */
@JsonClass(generateAdapter = false) data class TicketHistoryChange(
    val field: String? = null,
    val label: String? = null,
    @Json(name = "old") val oldValue: Any? = null,
    @Json(name = "new") val newValue: Any? = null,
)
