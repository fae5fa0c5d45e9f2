/*
 * Describes a maintenance report: uuid, title, status, report date, summary and a nested author
 * reference, each optional and null by default.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintRapportDto(
    val uuid: String? = null,
    val title: String? = null,
    val status: String? = null,
    @Json(name = "date_rapport") val dateRapport: String? = null,
    val summary: String? = null,
    val author: MaintUserRefDto? = null,
)
