package com.renmefen.mobile.ui.stock

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Ligne de la liste de stock : article, quantités cumulées et alerte sous le minimum. */
@JsonClass(generateAdapter = false)
data class StockItemRow(
    val uuid: String,
    val sku: String? = null,
    val name: String? = null,
    val unit: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    @FlexibleDouble val reserved: Double? = null,
    @FlexibleDouble val available: Double? = null,
    @Json(name = "below_min") val belowMin: Boolean? = null,
)
