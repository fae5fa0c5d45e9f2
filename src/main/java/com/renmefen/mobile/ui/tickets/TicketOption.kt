package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** Option {value,label}. */
@JsonClass(generateAdapter = false)
data class TicketOption(val value: String? = null, val label: String? = null)
