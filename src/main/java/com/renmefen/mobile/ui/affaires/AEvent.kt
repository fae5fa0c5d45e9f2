package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Calendar event. With id "task_42", eventId is 42. An id without '_' is parsed whole, and a
 * non-numeric tail gives null. calendar is Any? so that both string and object shapes decode.
 */
@JsonClass(generateAdapter = false)
data class AEvent(
    val type: String? = null,
    /** ID composite dont la dernière partie, après '_', est l'ID numérique. */
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    @Json(name = "start_at") val startAt: String? = null,
    @Json(name = "end_at") val endAt: String? = null,
    @Json(name = "all_day") val allDay: Boolean? = null,
    val color: String? = null,
    /** Nom du calendrier OU objet calendrier. */
    val calendar: Any? = null,
    @Json(name = "calendar_id") val calendarId: Long? = null,
    val location: String? = null,
    val status: String? = null,
    val attendees: List<AEventAttendee>? = null,
    /** Métadonnées de droits. */
    val can: Map<String, Boolean>? = null,
) {
    /** Extrait l'ID numérique situé après le dernier '_' de l'ID composite. */
    val eventId: Long?
        get() = id?.substringAfterLast('_')?.toLongOrNull()

    /** Nom du calendrier selon la forme du champ `calendar` (String ou objet). */
    val calendarName: String?
        get() = (calendar as? String)
            ?: (calendar as? Map<*, *>)?.get("name") as? String
}
