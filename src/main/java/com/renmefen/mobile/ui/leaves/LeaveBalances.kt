package com.renmefen.mobile.ui.leaves

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass
import java.util.Locale

/** Soldes de congés du salarié (un élément par type). */
@JsonClass(generateAdapter = false)
data class LeaveBalances(
    val items: List<LeaveBalanceItem>? = null,
)

/** Solde d'un type de congé : acquis, pris et restant (négatif si dépassement). */
@JsonClass(generateAdapter = false)
data class LeaveBalanceItem(
    val type: String? = null,
    @FlexibleDouble val acquired: Double? = null,
    @FlexibleDouble val taken: Double? = null,
    @FlexibleDouble val remaining: Double? = null,
)

/** Libellés de la carte des soldes. */
object LeaveBalanceLogic {
    /** « 2 j », « 1,5 j » ; une valeur absente compte 0. */
    fun days(v: Double?): String {
        val d = v ?: 0.0
        val n = if (d == Math.floor(d)) d.toLong().toString() else String.format(Locale.FRANCE, "%.1f", d)
        return "$n j"
    }

    /** Ligne de synthèse : « Acquis 25 j · pris 10 j ». */
    fun line(b: LeaveBalanceItem): String = "Acquis ${days(b.acquired)} · pris ${days(b.taken)}"
}
