/*
 * Describes one timesheet week decoded from JSON. Each snake_case key is bound to its camelCase
 * property by the Moshi @Json name, and the nested review and can objects are optional.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Non-null properties such as id, totalHours and status must be in the payload; properties with a
 * null default may be left out.
 */
@JsonClass(generateAdapter = false)
data class TsWeekSummary(
    val id: Long,
    @Json(name = "week_start") val weekStart: String,
    @Json(name = "week_end") val weekEnd: String,
    @Json(name = "week_number") val weekNumber: Int,
    @Json(name = "total_hours") val totalHours: Double,
    @Json(name = "overtime_hours") val overtimeHours: Double,
    val status: String,
    @Json(name = "status_label") val statusLabel: String?,
    @Json(name = "entries_count") val entriesCount: Int?,
    @Json(name = "submitted_at") val submittedAt: String?,
    @Json(name = "submitted_at_iso") val submittedAtIso: String? = null,
    @Json(name = "review_comment") val reviewComment: String?,
    @Json(name = "is_editable") val isEditable: Boolean? = null,
    val review: TsReview? = null,
    val can: TsWeekCan? = null,
)
