package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Échéance de facturation.
 */
@JsonClass(generateAdapter = false)
data class Schedule(
    val id: Long,
    val label: String? = null,
    @FlexibleDouble val percentage: Double? = null,
    @FlexibleDouble @Json(name = "amount_ht") val amountHt: Double? = null,
    @FlexibleDouble @Json(name = "amount_ttc") val amountTtc: Double? = null,
    /** null si pas encore facturée. */
    val invoice: ScheduleInvoice? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
)
