package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** Kund kopplad till ett ärende. */
@JsonClass(generateAdapter = false)
data class TicketCustomer(
    val uuid: String?,
    val name: String?,
    val email: String?,
    val phone: String?,
    val id: Long? = null,
)
