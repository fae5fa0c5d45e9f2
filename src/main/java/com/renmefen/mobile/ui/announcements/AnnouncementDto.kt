package com.renmefen.mobile.ui.announcements

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Announcement as returned by the server; every field is optional. */
@JsonClass(generateAdapter = false)
data class AnnouncementDto(
    val uuid: String? = null,
    val title: String? = null,
    val excerpt: String? = null,
    val pinned: Boolean? = null,
    @Json(name = "published_at") val publishedAt: String? = null,
    @Json(name = "expires_at") val expiresAt: String? = null,
    val read: Boolean? = null,
    @Json(name = "read_at") val readAt: String? = null,
    @Json(name = "acknowledged_at") val acknowledgedAt: String? = null,
    @Json(name = "can_acknowledge") val canAcknowledge: Boolean? = null,
    @Json(name = "attachments_count") val attachmentsCount: Int? = null,
    @Json(name = "body_html") val bodyHtml: String? = null,
    @Json(name = "body_text") val bodyText: String? = null,
    @Json(name = "receipt_mode") val receiptMode: String? = null,
    val attachments: List<AnnouncementAttachment>? = null,
    @Json(name = "unread_count") val unreadCount: Int? = null,
    val author: String? = null,
    @Json(name = "ai_summary") val aiSummary: String? = null,
    @Json(name = "summary_source") val summarySource: String? = null,
    @Json(name = "ai_resume_allowed") val aiResumeAllowed: Boolean? = null,
)
