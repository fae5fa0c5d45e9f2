/*
 * Holds one team member's timesheet week parsed from JSON, with snake_case keys mapped to Kotlin
 * names and every field but id allowed to be null. The computed approveAllowed and rejectAllowed
 * flags take the server's can object first and fall back to the status field.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No adapter is generated for this class, so parsing depends on the adapter factories registered
 * with the Moshi instance.
 */
@JsonClass(generateAdapter = false)
data class TeamWeekDto(
    val id: Long,
    @Json(name = "user_name") val userName: String?,
    @Json(name = "week_start") val weekStart: String?,
    @Json(name = "week_end") val weekEnd: String?,
    @Json(name = "week_number") val weekNumber: Int?,
    @Json(name = "total_hours") val totalHours: Double?,
    @Json(name = "overtime_hours") val overtimeHours: Double?,
    @Json(name = "user_id") val userId: Long? = null,
    @Json(name = "submitted_at") val submittedAt: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "entries_count") val entriesCount: Int? = null,
    @Json(name = "review_comment") val reviewComment: String? = null,
    @Json(name = "reviewed_at") val reviewedAt: String? = null,
    @Json(name = "submitted_at_iso") val submittedAtIso: String? = null,
    @Json(name = "reviewed_at_iso") val reviewedAtIso: String? = null,
    val can: TsWeekCan? = null,
    val review: TsReview? = null,
    // Affaires de la semaine, en un texte.
    val affaires: String? = null,
) {
    /** Si can.* absent, approve/reject autorisés si le statut est absent ou "submitted". */
    val approveAllowed: Boolean
        get() = can?.approve
            ?: (status == null || status == "submitted")
    /**
     * Same rule as approveAllowed: can null with status "approved" gives false, while can.reject
     * true wins over any status.
     */
    val rejectAllowed: Boolean
        get() = can?.reject
            ?: (status == null || status == "submitted")
}
