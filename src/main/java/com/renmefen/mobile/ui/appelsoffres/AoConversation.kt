/*
 * Moshi model of a conversation summary with a required uuid and optional counters.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * lastMessageAt stays a raw String; missing counts remain null.
 */
@JsonClass(generateAdapter = false)
data class AoConversation(
    val uuid: String,
    @Json(name = "unread_count") val unreadCount: Int? = null,
    @Json(name = "messages_count") val messagesCount: Int? = null,
    @Json(name = "last_message_at") val lastMessageAt: String? = null,
)
