package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable, so callers must handle a null id, author or content.
 */
@JsonClass(generateAdapter = false)
data class TicketReplyResult(
    val id: Long?,
    val author: String?,
    val content: String?,
    @Json(name = "is_private") val isPrivate: Boolean?,
    val attachments: Int?,
    /**
     * Whether the reply was emailed to the requester; `email_error` is the
     * reason when it wasn't. Both default to null so the backend can omit them.
     */
    val emailed: Boolean? = null,
    @Json(name = "email_error") val emailError: String? = null,
)
