package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Draft list row. */
@JsonClass(generateAdapter = false)
data class MailDraftItem(
    val id: Long,
    @Json(name = "to_address") val toAddress: String? = null,
    @Json(name = "to_name") val toName: String? = null,
    val subject: String? = null,
    val reason: String? = null,
    val status: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
)
