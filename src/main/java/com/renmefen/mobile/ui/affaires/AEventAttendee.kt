/*
 * One event attendee, read from JSON into AEvent's attendees list; every field may be absent and
 * defaults to null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AEventAttendee(
    @Json(name = "user_id") val userId: Long? = null,
    val name: String? = null,
    val initials: String? = null,
)
