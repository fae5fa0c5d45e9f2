/*
 * Holds one item of a scanned supplier invoice; it is the element type of BuyingScanData.lines.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class BuyingScanLine(
    val description:    String? = null,
    val reference:      String? = null,
    val quantity:       Double? = null,
    val unit:           String? = null,
    @Json(name = "unit_price_ht") val unitPriceHt: Double? = null,
    @Json(name = "tax_rate")      val taxRate:     Double? = null,
)
