package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** An agent a ticket can be assigned to. */
@JsonClass(generateAdapter = false)
data class TicketAgent(val id: Long, val name: String?)
