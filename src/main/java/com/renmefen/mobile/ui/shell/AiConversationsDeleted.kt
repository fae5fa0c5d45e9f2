/*
 * Decoded counts from a delete call, each null when absent.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiConversationsDeleted(
    val deleted: Int? = null,
    val messages: Int? = null,
)
