package com.renmefen.mobile.ui.affaires

/** Agrégat de portefeuille : totaux de marché, facturé, coût, marge et heures. */
internal data class ProfitSummary(
    val marche: Double, val billed: Double, val cost: Double,
    val margin: Double, val marginPct: Double?, val hours: Double, val plannedHours: Double,
)
