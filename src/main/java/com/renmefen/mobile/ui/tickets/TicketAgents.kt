/*
 * Wraps the JSON list of ticket agents; the list itself may be null or absent.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketAgents(val agents: List<TicketAgent>?)
