/*
 * Wraps the list of AI agent entries, and the list itself may be null when absent.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiAgentsResponse(
    val items: List<AiAgentDto>? = null
)
