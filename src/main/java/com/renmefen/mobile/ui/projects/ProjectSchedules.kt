/*
 * Wraps the schedules list of a response, which is null rather than empty when absent.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectSchedules(val schedules: List<ProjectSchedule>? = null)
