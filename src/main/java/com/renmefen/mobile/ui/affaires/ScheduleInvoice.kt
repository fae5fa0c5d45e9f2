package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Facture liée à une échéance.
 */
@JsonClass(generateAdapter = false)
data class ScheduleInvoice(
    val uuid: String? = null,
    val number: String? = null,
    val status: String? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
)
