package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A single line of an intervention. */
@JsonClass(generateAdapter = false)
data class InterventionItemDto(
    val id: Long? = null,
    val type: String,
    @Json(name = "pim_product_id") val pimProductId: Long? = null,
    @Json(name = "product_sku") val productSku: String? = null,
    @Json(name = "product_name") val productName: String? = null,
    val description: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    val unit: String? = null,
    @FlexibleDouble @Json(name = "unit_price_ht") val unitPriceHt: Double? = null,
    @FlexibleDouble @Json(name = "tax_rate") val taxRate: Double? = null,
    @FlexibleDouble @Json(name = "discount_percent") val discountPercent: Double? = null,
    @FlexibleDouble @Json(name = "total_ht") val totalHt: Double? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
)
