package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * mediaIds has no default, so pass an empty list when nothing is attached.
 */
@JsonClass(generateAdapter = false)
data class MsgSendBody(
    val content: String,
    @Json(name = "media_ids") val mediaIds: List<Long>,
    // Optional folder destination; null when none is chosen.
    @Json(name = "folder_id") val folderId: Long? = null,
)
