package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Entrée de la main courante (réserve).
 */
@JsonClass(generateAdapter = false)
data class Reserve(
    val id: Long,
    val label: String? = null,
    val description: String? = null,
    val severity: String? = null,
    @Json(name = "severity_label") val severityLabel: String? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    @Json(name = "is_lifted") val isLifted: Boolean? = null,
    @Json(name = "lifted_at") val liftedAt: String? = null,
    @Json(name = "lift_note") val liftNote: String? = null,
    val assignee: String? = null,
    @Json(name = "is_overdue") val isOverdue: Boolean? = null,
    /** null si pas de photo attachée. */
    val photo: FieldPhoto? = null,
)
