package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Un poste modifiable. */
@JsonClass(generateAdapter = false)
data class CoefPost(
    @Json(name = "target_type") val targetType: String? = null,
    @Json(name = "target_id") val targetId: Long? = null,
    val kind: String? = null,
    val label: String? = null,
    val code: String? = null,
    val lines: Int? = null,
    val quantity: Double? = null,
    val hours: Double? = null,
    val cost: Double? = null,            // déboursé
    val sell: Double? = null,            // prix de vente
    val coef: Double? = null,
    val rate: Double? = null,
    val frozen: Boolean? = null,
)
