/*
 * Describes one stock movement decoded from JSON: its type code and readable label, quantity, from
 * and to endpoints, reason and creation timestamp.
 */
package com.renmefen.mobile.ui.stock

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only quantity carries the FlexibleDouble qualifier; each field defaults to null, so missing keys
 * decode as null.
 */
@JsonClass(generateAdapter = false)
data class StockMovementRow(
    val uuid: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    val from: String? = null,
    val to: String? = null,
    val reason: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
)
