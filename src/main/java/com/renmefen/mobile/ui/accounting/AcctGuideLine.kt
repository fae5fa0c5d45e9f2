/*
 * Holds one guide line with a base and an amount; both numbers are read through the
 * @FlexibleDouble qualifier rather than Moshi's plain Double handling.
 */
package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AcctGuideLine(
    val code: String? = null,
    val label: String? = null,
    @FlexibleDouble val base: Double? = null,
    @FlexibleDouble val amount: Double? = null,
    val kind: String? = null,
    val highlight: Boolean? = null,
)
