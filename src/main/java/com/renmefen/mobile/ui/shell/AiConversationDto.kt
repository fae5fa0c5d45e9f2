/*
 * One conversation decoded from JSON. id is the only required field, Json names map snake_case
 * keys, and lastMessageAt stays an unparsed String.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiConversationDto(
    val id: Long,
    @Json(name = "ai_agent_id") val aiAgentId: Long? = null,
    val title: String? = null,
    @Json(name = "context_module") val contextModule: String? = null,
    @Json(name = "last_message_at") val lastMessageAt: String? = null,
    val agent: AiAgentRef? = null,
)
