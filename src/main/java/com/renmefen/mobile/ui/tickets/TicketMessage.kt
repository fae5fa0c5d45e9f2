/*
 * Models one ticket message read from JSON, with its author, content, privacy flag, creation time
 * and attachments.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * createdAt stays a raw string, and nothing here parses it into a date.
 */
@JsonClass(generateAdapter = false)
data class TicketMessage(
    val author: String?,
    val content: String?,
    @Json(name = "is_private") val isPrivate: Boolean?,
    @Json(name = "created_at") val createdAt: String?,
    val attachments: List<TicketAttachment>?,
    val id: Long? = null,
    val type: String? = null,
    @Json(name = "can_delete") val canDelete: Boolean? = null,
)
