package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** `satisfaction` satellite: rating and comment. */
@JsonClass(generateAdapter = false)
data class TicketSatisfaction(val rating: Int? = null, val comment: String? = null)
