/*
 * Pairs the conversation list, which must be present, with an optional unread_total count.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgConversations(
    val conversations: List<MsgConversation>,
    @Json(name = "unread_total") val unreadTotal: Int?,
)
