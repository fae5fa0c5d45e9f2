/*
 * Per-project tallies read from JSON, where any absent count stays null rather than zero.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectCounts(
    val tasks: Int? = null,
    @Json(name = "tasks_done") val tasksDone: Int? = null,
    val lots: Int? = null,
    val milestones: Int? = null
)
