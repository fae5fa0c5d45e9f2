package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Full draft payload. */
@JsonClass(generateAdapter = false)
data class MailDraftDetail(
    val id: Long,
    @Json(name = "to_address") val toAddress: String? = null,
    @Json(name = "to_name") val toName: String? = null,
    val cc: String? = null,
    val subject: String? = null,
    @Json(name = "body_text") val bodyText: String? = null,
    val reason: String? = null,
    val status: String? = null,
    @Json(name = "review_note") val reviewNote: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val attachments: List<DraftAttachment>? = null,
)
