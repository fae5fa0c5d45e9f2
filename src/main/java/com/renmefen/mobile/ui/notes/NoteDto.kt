/*
 * Describes one note as the server sends it in JSON, for Moshi to parse; snake_case keys map to
 * camelCase properties through their @Json names, and NoteResponse wraps one NoteDto in its
 * optional note field.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id has no default, so a payload is expected to carry it; any other absent key leaves its
 * property null.
 */
@JsonClass(generateAdapter = false)
data class NoteDto(
    val id: Long,
    val uuid: String? = null,
    val title: String? = null,
    val content: String? = null,
    val excerpt: String? = null,
    val color: String? = null,
    @Json(name = "is_pinned") val isPinned: Boolean? = null,
    @Json(name = "is_archived") val isArchived: Boolean? = null,
    @Json(name = "is_mine") val isMine: Boolean? = null,
    @Json(name = "can_edit") val canEdit: Boolean? = null,
    @Json(name = "can_share") val canShare: Boolean? = null,
    @Json(name = "comments_allowed") val commentsAllowed: Boolean? = null,
    @Json(name = "comments_count") val commentsCount: Int? = null,
    @Json(name = "checklist_count") val checklistCount: Int? = null,
    @Json(name = "checklist_done") val checklistDone: Int? = null,
    @Json(name = "attachments_count") val attachmentsCount: Int? = null,
    @Json(name = "shares_count") val sharesCount: Int? = null,
    @Json(name = "creator_name") val creatorName: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
)
