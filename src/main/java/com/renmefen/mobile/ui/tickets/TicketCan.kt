package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Per-ticket permission flags from the API. */
@JsonClass(generateAdapter = false)
data class TicketCan(
    val update: Boolean? = null,
    val status: Boolean? = null,
    val assign: Boolean? = null,
    val delete: Boolean? = null,
    val reply: Boolean? = null,
    @Json(name = "search_customers") val searchCustomers: Boolean? = null,
)
