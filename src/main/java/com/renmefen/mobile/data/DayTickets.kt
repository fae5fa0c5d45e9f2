/*
 * A ticket count plus items; DaySummary.isEmpty checks count only.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DayTickets(
    val count: Int? = null,
    val items: List<DayTicket>? = null,
)
