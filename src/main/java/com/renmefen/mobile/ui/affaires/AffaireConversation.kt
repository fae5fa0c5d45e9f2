/*
 * Moshi JSON model of a conversation summary, whose counts and last-message time come from
 * snake_case keys and may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireConversation(
    val uuid: String,
    @Json(name = "unread_count") val unreadCount: Int?,
    @Json(name = "messages_count") val messagesCount: Int?,
    @Json(name = "last_message_at") val lastMessageAt: String?,
)
