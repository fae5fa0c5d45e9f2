package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Prix d'un produit du catalogue. */
@JsonClass(generateAdapter = false)
data class InterventionProductPrice(
    @Json(name = "product_id") val productId: Long,
    val sku: String?,
    val name: String?,
    @FlexibleDouble @Json(name = "unit_price_ht") val unitPriceHt: Double?,
    @FlexibleDouble @Json(name = "tax_rate") val taxRate: Double?,
    val unit: String?,
)
