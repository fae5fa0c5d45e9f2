/*
 * Maps one project task from JSON, with Json annotations pairing snake_case keys such as due_date
 * and lot_id with camelCase properties.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id is non-null with no default, so it is the one value every payload must carry; dates stay
 * raw strings and can is kept as a string-to-boolean map.
 */
@JsonClass(generateAdapter = false)
data class ProjectTask(
    val id: Long,
    val title: String? = null,
    val description: String? = null,
    val status: String? = null,
    val priority: String? = null,
    val assignee: ProjectUserRef? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    @FlexibleDouble @Json(name = "estimated_hours") val estimatedHours: Double? = null,
    @FlexibleDouble @Json(name = "actual_hours") val actualHours: Double? = null,
    @Json(name = "lot_id") val lotId: Long? = null,
    @Json(name = "milestone_id") val milestoneId: Long? = null,
    @Json(name = "completed_at") val completedAt: String? = null,
    @Json(name = "comments_count") val commentsCount: Int? = null,
    val can: Map<String, Boolean>? = null,
)
