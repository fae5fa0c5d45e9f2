/*
 * Describes one AI chat message with every field optional; the JSON key created_at maps to
 * createdAt, and metadata stays untyped as Any.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiChatMessageDto(
    val id: Long? = null,
    val role: String? = null,
    val content: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val metadata: Any? = null
)
