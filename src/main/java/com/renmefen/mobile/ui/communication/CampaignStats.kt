package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Stats agrégées d'une campagne. */
@JsonClass(generateAdapter = false)
data class CampaignStats(
    // Toutes optionnelles.
    val recipients: Int? = null,
    val sent: Int? = null,
    val delivered: Int? = null,
    val opened: Int? = null,
    val clicked: Int? = null,
    val bounced: Int? = null,
    val unsubscribed: Int? = null,
    @FlexibleDouble @Json(name = "open_rate") val openRate: Double? = null,
    @FlexibleDouble @Json(name = "click_rate") val clickRate: Double? = null,
    @FlexibleDouble @Json(name = "bounce_rate") val bounceRate: Double? = null,
)
