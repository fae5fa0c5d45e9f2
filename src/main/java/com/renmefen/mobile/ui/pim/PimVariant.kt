/*
 * Moshi model of a product variant; only id is required, and price_ht is read through
 * FlexibleDouble.
 */
package com.renmefen.mobile.ui.pim

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PimVariant(
    val id: Long,
    val sku: String? = null,
    val name: String? = null,
    @FlexibleDouble @Json(name="price_ht") val priceHt: Double? = null,
)
