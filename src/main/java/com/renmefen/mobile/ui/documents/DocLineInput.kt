package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Saisie d'une ligne de document. */
@JsonClass(generateAdapter = false)
data class DocLineInput(
    val id: Long? = null,
    val type: String,
    val reference: String? = null,
    val description: String? = null,
    val quantity: Double? = null,
    val unit: String? = null,
    @Json(name = "unit_price_ht") val unitPriceHt: Double? = null,
    @Json(name = "tax_rate")       val taxRate: Double? = null,
    @Json(name = "discount_type")  val discountType: String? = null,
    @Json(name = "discount_value") val discountValue: Double? = null,
    /** Style optionnel de la ligne. */
    val style: Map<String, Any?>? = null
)
