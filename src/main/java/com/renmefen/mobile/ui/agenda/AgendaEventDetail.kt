package com.renmefen.mobile.ui.agenda

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Read shape of a single agenda event. */
@JsonClass(generateAdapter = false)
data class AgendaEventDetail(
    val uuid: String,
    val title: String? = null,
    val description: String? = null,
    val location: String? = null,
    @Json(name = "start_at") val startAt: String? = null,
    @Json(name = "end_at") val endAt: String? = null,
    @Json(name = "all_day") val allDay: Boolean? = null,
    val status: String? = null,
    val color: String? = null,
    val visibility: String? = null,
    @Json(name = "is_recurring") val isRecurring: Boolean? = null,
    val organizer: AgendaOrganizer? = null,
    val attendees: List<AgendaAttendee>? = null,
    val linked: AgendaLinked? = null,
    /** Server-decided capabilities. */
    val can: Map<String, Boolean>? = null,
)
