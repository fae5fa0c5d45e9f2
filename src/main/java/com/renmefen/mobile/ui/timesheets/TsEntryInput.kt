/*
 * Carries timesheet entry fields under the same snake_case JSON names as TsEntry, but has no id,
 * status, version, label or targetLabel.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Unlike TsEntry, entryType is required here, and presence is given as presenceId instead of a
 * nested object; the other optional fields default to null.
 */
@JsonClass(generateAdapter = false)
data class TsEntryInput(
    val date: String,
    val hours: Double,
    @Json(name = "entry_type") val entryType: String,
    @Json(name = "project_id") val projectId: Long? = null,
    @Json(name = "task_id") val taskId: Long? = null,
    @Json(name = "affaire_id") val affaireId: Long? = null,
    @Json(name = "affaire_mo_category_id") val affaireMoCategoryId: Long? = null,
    val description: String? = null,
    @Json(name = "start_time") val startTime: String? = null,
    @Json(name = "end_time") val endTime: String? = null,
    @Json(name = "is_billable") val isBillable: Boolean? = null,
    @Json(name = "presence_id") val presenceId: Long? = null,
    @Json(name = "intervention_id") val interventionId: Long? = null,
)
