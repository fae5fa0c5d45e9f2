package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** A ticket's requester: name, email and phone. */
@JsonClass(generateAdapter = false)
data class TicketRequester(
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
)
