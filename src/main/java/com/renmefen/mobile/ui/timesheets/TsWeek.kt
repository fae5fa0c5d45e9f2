/*
 * Holds one timesheet week decoded from JSON by Moshi, with snake_case keys mapped through @Json
 * and the trailing fields defaulting to null when absent. Computed properties resolve permissions
 * by preferring the nested TsWeekCan flags and falling back to the older top-level booleans.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsWeek(
    @Json(name = "week_id") val weekId: Long,
    @Json(name = "week_start") val weekStart: String,
    @Json(name = "week_end") val weekEnd: String,
    @Json(name = "week_number") val weekNumber: Int,
    @Json(name = "total_hours") val totalHours: Double,
    @Json(name = "overtime_hours") val overtimeHours: Double,
    val status: String,
    @Json(name = "status_label") val statusLabel: String?,
    @Json(name = "is_draft") val isDraft: Boolean,
    @Json(name = "can_submit") val canSubmit: Boolean,
    @Json(name = "review_comment") val reviewComment: String?,
    val days: List<TsDay>,
    @Json(name = "user_id") val userId: Long? = null,
    @Json(name = "user_name") val userName: String? = null,
    @Json(name = "can_review") val canReview: Boolean? = null,
    // Server-side permission flags; take precedence over the legacy booleans when present.
    val can: TsWeekCan? = null,
    val review: TsReview? = null,
    @Json(name = "is_editable") val isEditable: Boolean? = null,
    @Json(name = "submitted_at_iso") val submittedAtIso: String? = null,
    @Json(name = "reviewed_at_iso") val reviewedAtIso: String? = null,
) {
    /**
     * Only the exact string "rejected" matches; any other status, including different casing,
     * gives false.
     */
    val isRejected: Boolean get() = status == "rejected"

    // Uses `is_editable` when the backend sends it; otherwise derived from
    // draft/rejected state or the submit permission.
    val editable: Boolean
        get() = isEditable ?: (isDraft || isRejected || can?.submit == true)

    /**
     * A present can.submit wins even when false, so can.submit=false with canSubmit=true yields
     * false; canSubmit is used only when can or can.submit is null.
     */
    val submitAllowed: Boolean get() = can?.submit ?: canSubmit
    /**
     * A null canReview counts as no permission; rejectAllowed below uses the same fallback.
     */
    val approveAllowed: Boolean get() = can?.approve ?: (canReview == true)
    val rejectAllowed: Boolean get() = can?.reject ?: (canReview == true)
}
