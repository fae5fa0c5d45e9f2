package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Presence record attached to a timesheet entry. */
@JsonClass(generateAdapter = false)
data class TsEntryPresence(
    val id: Long,
    @Json(name = "arrived_at") val arrivedAt: String,
    @Json(name = "left_at") val leftAt: String?,
    val source: String?,
    val confidence: Int?,
) {
    /** Range from arrival to departure, formatted by presenceRange. */
    val range: String get() = presenceRange(arrivedAt, leftAt)
}
