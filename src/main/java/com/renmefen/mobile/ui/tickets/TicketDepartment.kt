package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/** A service (department). */
@JsonClass(generateAdapter = false)
data class TicketDepartment(val id: Long, val name: String? = null)
