/*
 * Describes one campaign as decoded from JSON with Moshi, with @Json mapping the snake_case keys
 * onto the Kotlin properties. Only uuid is required; every other field is nullable and defaults to
 * null, so a payload that leaves out a key still decodes.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, no generated adapter exists, so Moshi needs a reflective adapter
 * to build this class.
 */
@JsonClass(generateAdapter = false)
data class CampaignDetail(
    val uuid: String,
    val name: String? = null,
    val subject: String? = null,
    @Json(name = "preview_text") val previewText: String? = null,
    @Json(name = "from_name") val fromName: String? = null,
    @Json(name = "from_email") val fromEmail: String? = null,
    @Json(name = "reply_to") val replyTo: String? = null,
    val type: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "scheduled_at") val scheduledAt: String? = null,
    @Json(name = "sent_at") val sentAt: String? = null,
    val template: String? = null,
    val lists: List<String>? = null,
    val stats: com.renmefen.mobile.ui.communication.CampaignStats? = null
)
