package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Media attached to a queued item. */
@JsonClass(generateAdapter = false)
data class OutboxMedia(
    val field: String,
    val fileName: String,
    val mime: String,
    val size: Long,
    val fields: Map<String, String> = emptyMap(),
)
