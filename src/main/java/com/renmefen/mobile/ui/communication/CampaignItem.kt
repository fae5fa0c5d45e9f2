/*
 * Holds the summary of one campaign: identity, status, schedule, delivery counts and rates, all
 * decoded from JSON through Moshi.
 */
package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The count properties are plain nullable Ints. The three rate properties are nullable Doubles
 * marked with FlexibleDouble. No value is derived here, so each rate is exactly what the payload
 * supplies, or null.
 */
@JsonClass(generateAdapter = false)
data class CampaignItem(
    val uuid: String,
    val name: String? = null,
    val subject: String? = null,
    val type: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "scheduled_at") val scheduledAt: String? = null,
    @Json(name = "sent_at") val sentAt: String? = null,
    val recipients: Int? = null,
    val sent: Int? = null,
    val delivered: Int? = null,
    @FlexibleDouble @Json(name = "open_rate") val openRate: Double? = null,
    @FlexibleDouble @Json(name = "click_rate") val clickRate: Double? = null,
    @FlexibleDouble @Json(name = "bounce_rate") val bounceRate: Double? = null
)
