package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Une note de frais de la liste de revue. */
@JsonClass(generateAdapter = false)
data class ExpenseReview(
    val id: Long,
    val reference: String? = null,
    val title: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @FlexibleDouble @Json(name = "total_amount") val totalAmount: Double? = null,
    @FlexibleDouble @Json(name = "approved_amount") val approvedAmount: Double? = null,
    @Json(name = "employee_name") val employeeName: String? = null,
    @Json(name = "lines_count") val linesCount: Int? = null,
    @Json(name = "needs_review_count") val needsReviewCount: Int? = null,
    @Json(name = "capture_mode") val captureMode: String? = null,
    @Json(name = "expense_date") val expenseDate: String? = null,
)
