package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class UnreadDto(
    val messages: Int?,
    val notifications: Int?,
    @Json(name = "messages_affaires") val messagesAffaires: Int? = null,
    val announcements: Int? = null,
)
