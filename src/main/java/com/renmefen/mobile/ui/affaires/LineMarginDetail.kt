/*
 * Holds a line's margin amount and rate, both optional and read through FlexibleDouble.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LineMarginDetail(
    @param:FlexibleDouble val amount: Double? = null,
    @param:FlexibleDouble val rate: Double? = null,
)
