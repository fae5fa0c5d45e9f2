/*
 * Describes one AI agent with a required id plus an optional name, description, icon, voice flag
 * and priority.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiAgentDto(
    val id: Long,
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val voice: Boolean? = null,
    val priority: Int? = null
)
