/*
 * Describes a fiscal year by id, label, status, and start and end dates kept as raw strings.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Absent JSON keys leave fields null.
 */
@JsonClass(generateAdapter = false)
data class AcctFiscalYear(
    val id: Long? = null,
    val label: String? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "end_date") val endDate: String? = null,
    val status: String? = null,
)
