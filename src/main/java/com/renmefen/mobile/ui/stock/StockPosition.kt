/*
 * Describes stock held at one warehouse and location: on-hand, reserved and available quantities,
 * min and max thresholds, flags for being below or above them, and the last movement timestamp.
 */
package com.renmefen.mobile.ui.stock

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The belowMin and aboveMax flags are read from the payload as they are; nothing here derives them
 * from the quantities and thresholds.
 */
@JsonClass(generateAdapter = false)
data class StockPosition(
    val warehouse: StockWarehouseRef? = null,
    val location: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    @FlexibleDouble val reserved: Double? = null,
    @FlexibleDouble val available: Double? = null,
    @FlexibleDouble @Json(name = "min_quantity") val minQuantity: Double? = null,
    @FlexibleDouble @Json(name = "max_quantity") val maxQuantity: Double? = null,
    @Json(name = "below_min") val belowMin: Boolean? = null,
    @Json(name = "above_max") val aboveMax: Boolean? = null,
    @Json(name = "last_movement_at") val lastMovementAt: String? = null,
)
