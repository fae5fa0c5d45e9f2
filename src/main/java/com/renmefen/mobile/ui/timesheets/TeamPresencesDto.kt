/*
 * Moshi response wrapper holding a nullable enabled flag and a nullable list of team presences.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TeamPresencesDto(val enabled: Boolean?, val presences: List<TeamPresenceDto>?)
