package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Full mail detail. Carries the `excerpt`, not the body; only `uuid` is required.
 */
@JsonClass(generateAdapter = false)
data class MailDetail(
    val id: Long? = null,
    val uuid: String,
    val subject: String? = null,
    @Json(name = "from_name") val fromName: String? = null,
    @Json(name = "from_email") val fromEmail: String? = null,
    val recipient: String? = null,
    val excerpt: String? = null,
    val folder: String? = null,
    @Json(name = "capture_type") val captureType: String? = null,
    @Json(name = "received_at") val receivedAt: String? = null,
    val account: MailAccountRef? = null,
    val customer: MailCustomerRef? = null,
    val attachments: List<MailAttachment>? = null,
    val links: List<MailLink>? = null,
    @Json(name = "jules_status") val julesStatus: String? = null,
    @Json(name = "jules_status_label") val julesStatusLabel: String? = null,
    @Json(name = "jules_summary") val julesSummary: String? = null,
)
