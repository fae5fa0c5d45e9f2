package com.renmefen.mobile.ui.leaves

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

/** Soldes de congés du salarié (un élément par type). */
@JsonClass(generateAdapter = false)
data class LeaveBalances(
    val items: List<LeaveBalanceItem>? = null,
)

/** Solde d'un type de congé : jours restants (négatifs si dépassement). */
@JsonClass(generateAdapter = false)
data class LeaveBalanceItem(
    val type: String? = null,
    @FlexibleDouble val remaining: Double? = null,
)
