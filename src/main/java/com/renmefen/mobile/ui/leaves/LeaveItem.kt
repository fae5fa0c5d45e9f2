/*
 * Leave record as read from JSON by Moshi; every field except id is nullable and defaults to null.
 */
package com.renmefen.mobile.ui.leaves

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * LeaveJustification.canAttach reads can["attach"] and the attachments count, while missingNote
 * flags a pending leave whose justification is "required" and whose attachments are null or empty;
 * daysCount is a Double, so fractional day counts fit.
 */
@JsonClass(generateAdapter = false)
data class LeaveItem(
    val id: Long,
    val uuid: String? = null,
    @Json(name = "leave_type_id") val leaveTypeId: Long? = null,
    @Json(name = "leave_type") val leaveType: LeaveTypeRef? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "end_date") val endDate: String? = null,
    @Json(name = "days_count") val daysCount: Double? = null,
    val reason: String? = null,
    @Json(name = "rejection_reason") val rejectionReason: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    /** Autorisations par action (ex. `attach`). */
    val can: Map<String, Boolean>? = null,
    /** Niveau de justificatif du type ("required" | "optional" | "none"). */
    val justification: String? = null,
    val attachments: List<LeaveAttachment>? = null,
)
