/*
 * Wraps a list of chat messages; items stays null when absent.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiMessagesResponse(val items: List<AiChatMessageDto>? = null)
