/*
 * Holds a ticket's maintenance data as read from JSON: a contract, its elements and the contacts
 * to call.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketMaintenance(
    val contract: TicketMaintContract? = null,
    val elements: List<TicketMaintElement>? = null,
    @Json(name = "contacts_to_call") val contactsToCall: List<TicketMaintContact>? = null,
)
