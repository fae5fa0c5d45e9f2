/*
 * Models a full expense with its nested lines, affaire and customer references; @Json maps the
 * snake_case keys to camelCase properties. Only id is non-null, and the last six parameters
 * default to null, so callers may omit them.
 */
package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Permissions come in two forms: the fixed canEdit and canSubmit flags, and the open-ended can map
 * keyed by string.
 */
@JsonClass(generateAdapter = false)
data class ExpenseDetail(
  val id: Long,
  val uuid: String?,
  val reference: String?,
  val title: String?,
  val status: String?,
  @Json(name = "status_label") val statusLabel: String?,
  @Json(name = "is_mine") val isMine: Boolean?,
  @Json(name = "can_edit") val canEdit: Boolean?,
  @Json(name = "can_submit") val canSubmit: Boolean?,
  @Json(name = "total_amount") val totalAmount: Double?,
  @Json(name = "approved_amount") val approvedAmount: Double?,
  @Json(name = "employee_name") val employeeName: String?,
  val notes: String?,
  @Json(name = "rejection_reason") val rejectionReason: String?,
  val lines: List<ExpenseLine>?,
  val affaire: ExpenseAffaireRef? = null,
  val customer: ExpenseCustomerRef? = null,
  val can: Map<String, Boolean>? = null,
  @Json(name = "capture_mode") val captureMode: String? = null,
  @Json(name = "amount_pending") val amountPending: Boolean? = null,
  @Json(name = "needs_review_count") val needsReviewCount: Int? = null,
)
