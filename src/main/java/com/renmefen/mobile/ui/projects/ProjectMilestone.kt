/*
 * Holds one decoded project milestone; dates stay raw strings and snake_case keys map to
 * camelCase.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * can holds Boolean flags keyed by string; the map itself may be null.
 */
@JsonClass(generateAdapter = false)
data class ProjectMilestone(
    val id: Long? = null,
    val name: String? = null,
    val description: String? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    @Json(name = "assigned_to") val assignedTo: Long? = null,
    @Json(name = "completed_at") val completedAt: String? = null,
    val done: Boolean? = null,
    val can: Map<String, Boolean>? = null
)
