package com.renmefen.mobile.ui.agenda

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** One agenda event of the list. */
@JsonClass(generateAdapter = false)
data class AgendaItem(
    val uuid: String,
    val title: String? = null,
    @Json(name = "start_at") val startAt: String? = null,
    @Json(name = "end_at") val endAt: String? = null,
    @Json(name = "all_day") val allDay: Boolean? = null,
    val location: String? = null,
    val status: String? = null,
    val color: String? = null,
    val organizer: String? = null,
    @Json(name = "attendees_count") val attendeesCount: Int? = null,
)
