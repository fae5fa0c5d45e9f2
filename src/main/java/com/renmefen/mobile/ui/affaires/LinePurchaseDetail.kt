package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Prix d'achat de la ligne (catalogue, remise, net). */
@JsonClass(generateAdapter = false)
data class LinePurchaseDetail(
    @param:FlexibleDouble val catalog: Double? = null,
    @param:FlexibleDouble @Json(name = "discount_rate") val discountRate: Double? = null,
    @param:FlexibleDouble val net: Double? = null,
    val source: String? = null,
)
