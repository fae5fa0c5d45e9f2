/*
 * Holds one note comment, where id, content and user_id are required and the author's name and
 * creation time default to null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteCommentDto(
    val id: Long,
    val content: String,
    @Json(name = "user_id") val userId: Long,
    @Json(name = "user_name") val userName: String? = null,
    @Json(name = "created_at") val createdAt: String? = null
)
