/*
 * Summarizes the latest message shown with a conversation: id, sender_name, preview text and type,
 * all nullable.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgLastMessage(
    val id: Long?,
    @Json(name = "sender_name") val senderName: String?,
    val preview: String?,
    val type: String?,
)
