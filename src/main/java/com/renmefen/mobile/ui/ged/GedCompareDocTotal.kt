/*
 * Labelled total with old, new and delta amounts, each possibly null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCompareDocTotal(
    val label: String? = null,
    val old: Double? = null,
    val new: Double? = null,
    val delta: Double? = null,
)
