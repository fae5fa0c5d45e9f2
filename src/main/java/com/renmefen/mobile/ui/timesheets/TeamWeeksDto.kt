/*
 * Wraps a JSON response's list of team weeks; the list may be null.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TeamWeeksDto(val weeks: List<TeamWeekDto>?)
