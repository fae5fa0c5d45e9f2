/*
 * Wraps customer search hits; items defaults to null, not an empty list, when absent.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketCustomerHits(
    val items: List<TicketCustomerHit>? = null,
)
