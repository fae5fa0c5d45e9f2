/*
 * Decodes the overall coefficient totals, mapping snake_case margin keys to camelCase properties;
 * every field defaults to null so partial payloads still decode.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CoefTotals(
    val cost: Double? = null,
    val sell: Double? = null,
    val coef: Double? = null,
    val hours: Double? = null,
    val margin: Double? = null,
    @Json(name = "margin_rate") val marginRate: Double? = null,
    @Json(name = "gross_margin") val grossMargin: Double? = null,
    @Json(name = "gross_margin_rate") val grossMarginRate: Double? = null,
)
