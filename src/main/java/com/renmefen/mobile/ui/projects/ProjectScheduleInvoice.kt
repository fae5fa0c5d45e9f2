/*
 * Holds one invoice from a project schedule payload; every field defaults to null, so absent JSON
 * keys leave it unset.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectScheduleInvoice(
    val uuid: String? = null,
    val number: String? = null,
    val status: String? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
)
