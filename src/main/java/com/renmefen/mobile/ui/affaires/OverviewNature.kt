/*
 * Figures for one nature decoded by Moshi from JSON; each field defaults to null, so a key absent
 * from the payload leaves that field null rather than failing.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's code generator emits no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class OverviewNature(
    val nature: String? = null,
    val label: String? = null,
    @FlexibleDouble val sheet: Double? = null,
    @FlexibleDouble val cost: Double? = null,
    @FlexibleDouble val margin: Double? = null,
    @FlexibleDouble @Json(name = "margin_rate") val marginRate: Double? = null,
    @FlexibleDouble val coef: Double? = null,
    // Suivi de facturation vs devis.
    @FlexibleDouble val quoted: Double? = null,
    @FlexibleDouble val invoiced: Double? = null,
    @FlexibleDouble val hours: Double? = null,
)
