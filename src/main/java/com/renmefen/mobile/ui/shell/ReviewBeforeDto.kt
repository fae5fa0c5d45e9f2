/*
 * Moshi shape of the state before a review, with snake_case keys mapped via @Json.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter false, Moshi must parse this class reflectively.
 */
@JsonClass(generateAdapter = false)
data class ReviewBeforeDto(
    @Json(name = "jules_status") val julesStatus: String? = null,
    @Json(name = "jules_status_label") val julesStatusLabel: String? = null,
    @Json(name = "jules_summary") val julesSummary: String? = null,
    val url: String? = null,
    val objects: List<ReviewObjectDto>? = null
)
