/*
 * Carries optional chiffrage groups and totals; either left out stays null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageGrid(
    val groups: List<ChiffrageGroup>? = null,
    val totals: ChiffrageTotals? = null,
)
