/*
 * Holds one announcement attachment as decoded from server JSON, with the must_read key mapped to
 * mustRead.
 */
package com.renmefen.mobile.ui.announcements

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so absent keys decode as null; requiredAttachmentsTotal counts an
 * attachment only when mustRead is true.
 */
@JsonClass(generateAdapter = false)
data class AnnouncementAttachment(
    val id: Long? = null,
    val name: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    val url: String? = null,
    @Json(name = "must_read") val mustRead: Boolean? = null,
)
