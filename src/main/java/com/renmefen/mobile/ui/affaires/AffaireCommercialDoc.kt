package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Document commercial rattaché à l'affaire. */
@JsonClass(generateAdapter = false)
data class AffaireCommercialDoc(
    val uuid: String,
    val number: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val status: String? = null,
    val date: String? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    @FlexibleDouble @Json(name = "total_ht") val totalHt: Double? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
    @Json(name = "is_situation") val isSituation: Boolean? = null,
)
