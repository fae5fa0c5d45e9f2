/*
 * Top-level coefficient response that gathers sections, overheads, totals, settings, an optional
 * warning and a group number, each of them nullable.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set to false, Moshi generates no adapter for this class, so it is decoded
 * through a reflective adapter.
 */
@JsonClass(generateAdapter = false)
data class CoefView(
    val sections: List<CoefSection>? = null,
    val overheads: List<CoefOverhead>? = null,
    val totals: CoefTotals? = null,
    val warning: String? = null,
    val settings: List<CoefSetting>? = null,
    val group: Int? = null,
)
