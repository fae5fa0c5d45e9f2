/*
 * Holds one agenda entry decoded by Moshi from JSON, with a single shape shared by items of
 * different kinds that are told apart by the type string. Every property is nullable and defaults
 * to null, so any key absent from the payload simply leaves that field null rather than failing
 * the decode.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectAgendaItem(
    val type: String? = null,
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    @Json(name = "start_at") val startAt: String? = null,
    @Json(name = "end_at") val endAt: String? = null,
    @Json(name = "all_day") val allDay: Boolean? = null,
    val date: String? = null,
    @FlexibleDouble val hours: Double? = null,
    @Json(name = "user_name") val userName: String? = null,
    val status: String? = null,
    val color: String? = null,
    val calendar: String? = null,
    val location: String? = null,
    @Json(name = "sort_date") val sortDate: String? = null,
    @Json(name = "calendar_id") val calendarId: Long? = null,
    @Json(name = "milestone_id") val milestoneId: Long? = null,
    @Json(name = "task_id") val taskId: Long? = null,
) {
    /** For event items, the numeric id parsed from the part of `id` after the last '_'. */
    val eventId: Long?
        get() = if (type == "event") id?.substringAfterLast('_')?.toLongOrNull() else null
}
