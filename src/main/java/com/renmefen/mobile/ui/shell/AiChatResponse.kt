/*
 * Holds a decoded chat reply. Every field is nullable and defaults to null. actions and navigate
 * stay untyped maps, so callers must check keys and casts themselves.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi codegen is switched off, so decoding relies on an adapter registered on the Moshi
 * instance.
 */
@JsonClass(generateAdapter = false)
data class AiChatResponse(
    @Json(name = "conversation_id") val conversationId: Long? = null,
    val agent: AiAgentDto? = null,
    val message: AiChatMessageDto? = null,
    val actions: List<Map<String, Any?>>? = null,
    @Json(name = "server_actions") val serverActions: List<AiServerActionDto>? = null,
    val speech: String? = null,
    @Json(name = "speech_confirm") val speechConfirm: String? = null,
    @Json(name = "voice_confirmable") val voiceConfirmable: Boolean? = null,
    val navigate: Map<String, Any?>? = null,
)
