/*
 * Holds one expense report summary decoded from JSON by Moshi, with snake_case keys mapped to
 * properties. Only id is non-nullable, and the last three properties default to null when absent.
 */
package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi codegen generates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class ExpenseItem(
    val id: Long,
    val uuid: String?,
    val reference: String?,
    val title: String?,
    val status: String?,
    @Json(name = "status_label") val statusLabel: String?,
    @Json(name = "total_amount") val totalAmount: Double?,
    @Json(name = "lines_count") val linesCount: Int?,
    @Json(name = "created_at") val createdAt: String?,
    @Json(name = "is_mine") val isMine: Boolean?,
    @Json(name = "can_edit") val canEdit: Boolean?,
    // Optionnels : null par défaut.
    @Json(name = "amount_pending") val amountPending: Boolean? = null,
    @Json(name = "capture_mode") val captureMode: String? = null,
    @Json(name = "needs_review_count") val needsReviewCount: Int? = null,
)
