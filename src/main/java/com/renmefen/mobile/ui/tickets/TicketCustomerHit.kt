package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** Kundsök-träff. */
@JsonClass(generateAdapter = false)
data class TicketCustomerHit(
    val id: Long,
    val uuid: String? = null,
    val name: String? = null,
    val email: String? = null,
)
