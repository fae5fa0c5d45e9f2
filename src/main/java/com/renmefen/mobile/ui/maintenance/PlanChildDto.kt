/*
 * A child plan's required uuid with optional name and level, parsed by Moshi.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PlanChildDto(
    val uuid: String,
    val name: String?,
    val level: Int?,
)
