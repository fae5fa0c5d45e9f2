/*
 * Holds one mail entry read from JSON, with its snake_case keys mapped onto Kotlin properties
 * through the @Json names.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only uuid is non-null and has no default. Every other field is nullable and defaults to null, so
 * code that reads a MailItem must handle any of them being absent.
 */
@JsonClass(generateAdapter = false)
data class MailItem(
    val uuid: String,
    val subject: String? = null,
    @Json(name = "from_name") val fromName: String? = null,
    @Json(name = "from_email") val fromEmail: String? = null,
    val excerpt: String? = null,
    val folder: String? = null,
    @Json(name = "is_read") val isRead: Boolean? = null,
    @Json(name = "attachments_count") val attachmentsCount: Int? = null,
    @Json(name = "customer_name") val customerName: String? = null,
    @Json(name = "received_at") val receivedAt: String? = null,
    @Json(name = "jules_status") val julesStatus: String? = null,
    @Json(name = "jules_status_label") val julesStatusLabel: String? = null,
    @Json(name = "jules_summary") val julesSummary: String? = null,
)
