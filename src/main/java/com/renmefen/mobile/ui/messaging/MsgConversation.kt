/*
 * Holds one conversation decoded from JSON, with snake_case keys mapped through @Json, and derives
 * a filter category from its linked object and its own type.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgConversation(
    val uuid: String,
    val type: String?,
    val title: String?,
    val name: String?,
    val color: String?,
    @Json(name = "is_archived") val isArchived: Boolean?,
    @Json(name = "unread_count") val unreadCount: Int?,
    val participants: List<MsgParticipant>?,
    @Json(name = "last_message") val lastMessage: MsgLastMessage?,
    @Json(name = "last_message_at") val lastMessageAt: String?,
    @Json(name = "linked_module") val linkedModule: String? = null,
    val linked: MsgLinked? = null,
) {
    /** Auto category for the filter: project | affaire | group | direct ("appel_offre" counts as affaire). */
    val category: String
        get() = when {
            // The checks run in order, so a linked project or affaire wins over the group type: a
            // group conversation linked to a project yields "project", and a null linked falls
            // through to type.
            linked?.type == "project" -> "project"
            linked?.type == "affaire" || linked?.type == "appel_offre" -> "affaire"
            type == "group" -> "group"
            else -> "direct"
        }
}
