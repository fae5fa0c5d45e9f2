package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One timeline entry. Entries are either actual `message` bubbles or
 * `separator` entries; [isSeparator] tells them apart.
 */
@JsonClass(generateAdapter = false)
data class MsgMessage(
    val id: Long,
    val type: String?,
    val content: String?,
    val sender: MsgSender?,
    @Json(name = "created_at") val createdAt: String?,
    val attachments: List<MsgAttachment>?,
    val label: String? = null,
    val separator: MsgSeparator? = null,
) {
    /**
     * Any other type, null included, is treated as a message bubble, not a separator.
     */
    val isSeparator: Boolean get() = type == "separator"
}
