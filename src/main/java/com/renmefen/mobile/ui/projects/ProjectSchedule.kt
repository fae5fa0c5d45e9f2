/*
 * Holds one payment schedule line of a project, read from JSON, tying amounts, a due date and a
 * status to an optional trigger task and an invoice.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field except id defaults to null when it is missing from the JSON. The amounts and the
 * percentage are read through the FlexibleDouble qualifier.
 */
@JsonClass(generateAdapter = false)
data class ProjectSchedule(
    val id: Long,
    val label: String? = null,
    @FlexibleDouble val percentage: Double? = null,
    @Json(name = "amount_ht") @FlexibleDouble val amountHt: Double? = null,
    @Json(name = "amount_ttc") @FlexibleDouble val amountTtc: Double? = null,
    @Json(name = "trigger_task") val triggerTask: ProjectTimeTaskRef? = null,
    val invoice: ProjectScheduleInvoice? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
)
