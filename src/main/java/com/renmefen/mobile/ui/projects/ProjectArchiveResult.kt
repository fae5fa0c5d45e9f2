/*
 * Decodes an archive reply: a uuid plus the archived_at string, each null when absent.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class ProjectArchiveResult(
    val uuid: String? = null, @Json(name = "archived_at") val archivedAt: String? = null)
