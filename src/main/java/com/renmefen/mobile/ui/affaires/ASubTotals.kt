/*
 * Nullable amount and cost subtotals, each tagged with the FlexibleDouble qualifier for its Moshi
 * adapter.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ASubTotals(
    @FlexibleDouble val amount: Double? = null,
    @FlexibleDouble val cost: Double? = null,
)
