/*
 * Wraps a customer's contact persons; items defaults to null, not an empty list, when absent.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketCustomerContacts(
    val items: List<TicketCustomerContact>? = null,
)
