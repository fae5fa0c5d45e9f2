/*
 * Moshi type holding a nullable plan list and string-to-boolean map.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PlansDto(
    val items: List<PlanDto>?,
    val can: Map<String, Boolean>? = null
)
