/*
 * Holds an AI agent reference read through Moshi, with both its id and name optional.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiAgentRef(
    val id: Long? = null,
    val name: String? = null
)
