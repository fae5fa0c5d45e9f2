/*
 * Holds one timesheet entry read from JSON, mapping snake_case keys onto camelCase properties
 * through @Json names; only id, date and hours are non-nullable, and the trailing fields default
 * to null.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set to false, Moshi codegen emits no adapter for this class; presence nests
 * a whole TsEntryPresence object rather than an id.
 */
@JsonClass(generateAdapter = false)
data class TsEntry(
    val id: Long,
    val date: String,
    @Json(name = "entry_type") val entryType: String?,
    val label: String?,
    val description: String?,
    val hours: Double,
    @Json(name = "project_id") val projectId: Long?,
    @Json(name = "task_id") val taskId: Long?,
    @Json(name = "start_time") val startTime: String?,
    @Json(name = "end_time") val endTime: String?,
    @Json(name = "is_billable") val isBillable: Boolean?,
    val status: String?,
    @Json(name = "affaire_id") val affaireId: Long? = null,
    @Json(name = "affaire_mo_category_id") val affaireMoCategoryId: Long? = null,
    val presence: TsEntryPresence? = null,
    @Json(name = "target_label") val targetLabel: String? = null,
    val version: String? = null,
    @Json(name = "intervention_id") val interventionId: Long? = null,
)
