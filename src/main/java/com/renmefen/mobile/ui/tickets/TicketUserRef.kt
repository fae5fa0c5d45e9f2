package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** Lightweight user reference: id + display name only. */
@JsonClass(generateAdapter = false)
data class TicketUserRef(val id: Long? = null, val name: String? = null)
