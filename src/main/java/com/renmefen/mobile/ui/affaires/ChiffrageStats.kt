package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Bloc `stats` : agrégats du chiffrage. */
@JsonClass(generateAdapter = false)
data class ChiffrageStats(
    val sheet: ChiffrageSheetTot?,
    val quoted: ChiffrageQuoted?,
    val invoiced: ChiffrageInvoiced?,
    val hours: ChiffrageHours?,
    @Json(name = "by_nature") val byNature: List<ChiffrageNature>?,
)
