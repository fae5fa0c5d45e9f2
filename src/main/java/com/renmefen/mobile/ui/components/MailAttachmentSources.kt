package com.renmefen.mobile.ui.components

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response of GET api/v1/mobile/mail-attachments/sources. [kinds] lists the
 * available source modules and [items] is the result list for the current
 * filter/search. All fields are nullable so absent keys parse as null.
 */
@JsonClass(generateAdapter = false)
data class MailAttachmentSources(
    val kinds: List<MailAttachmentKind>? = null,
    val items: List<MailAttachmentSource>? = null,
    @Json(name = "max_mb") val maxMb: Int? = null,
    @Json(name = "max_files") val maxFiles: Int? = null,
    val extensions: String? = null,
)
