package com.renmefen.mobile.ui.pim

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Fiche produit PIM : infos de base, variantes et attributs. */
@JsonClass(generateAdapter = false)
data class PimProductDetail(
    val id: Long,
    val sku: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val type: String? = null,
    val status: String? = null,
    @FlexibleDouble @Json(name = "price_ht") val priceHt: Double? = null,
    val family: String? = null,
    val categories: List<String>? = null,
    @Json(name = "variants_count") val variantsCount: Int? = null,
    val variants: List<PimVariant>? = null,
    val attributes: List<PimAttribute>? = null,
    val completeness: List<PimCompleteness>? = null,
)
