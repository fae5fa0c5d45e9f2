/*
 * Wraps the items list of task comments, which is null when the key is absent.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectTaskComments(val items: List<ProjectTaskComment>? = null)
