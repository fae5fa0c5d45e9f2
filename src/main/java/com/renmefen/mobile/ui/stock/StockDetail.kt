package com.renmefen.mobile.ui.stock

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

/** Détail d'un article : quantités par entrepôt ([positions]) et derniers mouvements. */
@JsonClass(generateAdapter = false)
data class StockDetail(
    val uuid: String? = null,
    val sku: String? = null,
    val name: String? = null,
    val unit: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    @FlexibleDouble val reserved: Double? = null,
    @FlexibleDouble val available: Double? = null,
    val positions: List<StockPosition>? = null,
    val movements: List<StockMovementRow>? = null,
)
