/*
 * Wraps one schedule read from a response's schedule key, left null when that key is absent.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectScheduleResult(val schedule: ProjectSchedule? = null)
