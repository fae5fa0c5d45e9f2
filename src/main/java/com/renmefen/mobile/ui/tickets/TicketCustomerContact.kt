package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Kontaktperson hos en kund. */
@JsonClass(generateAdapter = false)
data class TicketCustomerContact(
    val id: Long,
    val name: String? = null,
    @Json(name = "job_title") val jobTitle: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @Json(name = "is_primary") val isPrimary: Boolean? = null,
)
