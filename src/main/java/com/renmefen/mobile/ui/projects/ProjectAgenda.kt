/*
 * Moshi model of a project agenda; items, timezone and calendars all default to null.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectAgenda(
    val items: List<ProjectAgendaItem>? = null,
    val timezone: String? = null,
    val calendars: List<ProjectCalendar>? = null,
)
