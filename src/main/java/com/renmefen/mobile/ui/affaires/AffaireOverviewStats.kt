package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Statistiques de synthèse d'une affaire.
 *
 * Sans adaptateur généré (no-codegen).
 */
@JsonClass(generateAdapter = false)
data class AffaireOverviewStats(
    val sheet: ChiffrageSheetTot? = null,
    val quoted: ChiffrageQuoted? = null,
    val invoiced: ChiffrageInvoiced? = null,
    val hours: ChiffrageHours? = null,
    @Json(name = "by_nature") val byNature: List<OverviewNature>? = null,
)
