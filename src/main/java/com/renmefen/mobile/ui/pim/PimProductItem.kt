package com.renmefen.mobile.ui.pim

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Ligne produit PIM dans une liste. */
@JsonClass(generateAdapter = false)
data class PimProductItem(
    val id: Long,
    val sku: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val type: String? = null,
    val status: String? = null,
    @FlexibleDouble @Json(name = "price_ht") val priceHt: Double? = null,
    val family: String? = null,
    @Json(name = "primary_unit") val primaryUnit: String? = null,
    @FlexibleDouble @Json(name = "vat_rate") val vatRate: Double? = null,
    @FlexibleDouble @Json(name = "list_price_ht_unit") val listPriceHtUnit: Double? = null,
)
