/*
 * Calendar record for Moshi: id is required, while name and color default to null.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectCalendar(
    val id: Long,
    val name: String? = null,
    val color: String? = null
)
