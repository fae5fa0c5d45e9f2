/*
 * Holds one decoded maintenance record with type, status, date and a FlexibleDouble-annotated
 * cost.
 */
package com.renmefen.mobile.ui.fleet

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

/**
 * All four fields default to null.
 */
@JsonClass(generateAdapter = false)
data class VehicleMaintenance(
    val type: String? = null,
    val status: String? = null,
    val date: String? = null,
    @FlexibleDouble val cost: Double? = null,
)
