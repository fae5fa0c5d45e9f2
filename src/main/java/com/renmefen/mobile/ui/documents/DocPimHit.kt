package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** [DTO] One product hit from a PIM search, with its default price and tax rate. */
@JsonClass(generateAdapter = false)
data class DocPimHit(
    val id: Long,
    val sku: String?,
    val name: String?,
    @Json(name = "price_ht") val priceHt: Double?,
    @Json(name = "tax_rate") val taxRate: Double?,
    val unit: String?,
    @Json(name = "price_ttc") val priceTtc: Double? = null,
)
