/*
 * Decoded conversation list plus the active conversation id, which is null when the key is absent.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiConversationsResponse(
    val items: List<AiConversationDto>? = null,
    @Json(name = "active_conversation_id") val activeConversationId: Long? = null,
)
