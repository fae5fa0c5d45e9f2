/*
 * Describes one product search hit decoded from JSON, where @Json maps the snake_case keys onto
 * camelCase properties.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id is required; every other field defaults to null, and install time arrives both as hours
 * and as a readable string.
 */
@JsonClass(generateAdapter = false)
data class ChiffrageProductHit(
    val id: Long,
    val sku: String? = null,
    val name: String? = null,
    @FlexibleDouble @Json(name = "purchase_price") val purchasePrice: Double? = null,
    @FlexibleDouble @Json(name = "margin_coef") val marginCoef: Double? = null,
    @FlexibleDouble @Json(name = "sell_price") val sellPrice: Double? = null,
    @FlexibleDouble @Json(name = "install_time_hours") val installTimeHours: Double? = null,
    @Json(name = "install_time_human") val installTimeHuman: String? = null,
    @Json(name = "labor_category") val laborCategory: String? = null,
    val source: String? = null,
)
