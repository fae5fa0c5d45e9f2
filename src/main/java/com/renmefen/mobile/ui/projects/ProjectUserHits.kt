/*
 * Wraps a list of user search hits, and the list itself may be null when absent.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectUserHits(
    val items: List<ProjectUserHit>? = null
)
