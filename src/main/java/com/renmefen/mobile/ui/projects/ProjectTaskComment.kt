/*
 * Holds one comment on a task; every field is nullable and created_at stays an unparsed string.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectTaskComment(
    val id: Long? = null,
    val content: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val user: ProjectUserRef? = null,
)
