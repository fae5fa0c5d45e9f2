package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One send attempt for a document: channel, recipient, timestamps and the
 * outcome. Moshi model declared with `@JsonClass(generateAdapter = false)`.
 *
 * `status == null` means the backend did not return a `status` field; the
 * drawer must not invent one.
 */
@JsonClass(generateAdapter = false)
data class DocSendLog(
    val id: Long,
    val channel: String? = null,
    @Json(name = "is_manual") val isManual: Boolean? = null,
    val recipient: String? = null,
    val subject: String? = null,
    val notes: String? = null,
    @Json(name = "sent_at") val sentAt: String? = null,
    val user: String? = null,
    /** Null when not known. */
    val status: String? = null,
    val error: String? = null
)
