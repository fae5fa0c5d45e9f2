package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Estimation du backfill des courriels existants.
@JsonClass(generateAdapter = false)
data class BackfillEstimateDto(
    val mails: Int? = null,
    val capped: Boolean? = null,
    val oldest: String? = null,
    @Json(name = "estimated_cost") val estimatedCost: Any? = null,
    val message: String? = null,
)
