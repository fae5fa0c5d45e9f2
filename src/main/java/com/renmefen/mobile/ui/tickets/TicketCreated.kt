package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** Svar när ett ärende har skapats. */
@JsonClass(generateAdapter = false)
data class TicketCreated(
    val id: Long?,
    val number: String?,
    val status: String?,
)
