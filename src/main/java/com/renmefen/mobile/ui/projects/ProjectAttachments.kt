/*
 * Wraps the JSON items list of ProjectTaskMediaItem, which is null when the key is missing.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class ProjectAttachments(val items: List<ProjectTaskMediaItem>? = null)
