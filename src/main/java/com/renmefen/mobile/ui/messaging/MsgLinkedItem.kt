/*
 * Moshi model for one linked entity row; only uuid is required, and snake_case JSON keys map to
 * the conversation, unread-count and timestamp fields.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgLinkedItem(
    val uuid: String,
    val code: String?,
    val name: String?,
    val status: String?,
    @Json(name = "conversation_uuid") val conversationUuid: String?,
    @Json(name = "unread_count") val unreadCount: Int?,
    @Json(name = "last_message_at") val lastMessageAt: String?,
)
