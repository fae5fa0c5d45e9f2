package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

/**
 * Every field is nullable with a null default, so any of them may be absent from the JSON.
 */
@JsonClass(generateAdapter = false)
data class LeaveBalance(
    val type: String? = null,
    val color: String? = null,
    @FlexibleDouble val allocated: Double? = null,
    @FlexibleDouble val used: Double? = null,
    @FlexibleDouble val balance: Double? = null
)
