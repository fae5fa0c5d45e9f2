/*
 * Moshi model of one entry in MaintInterventionDto.items; all fields nullable, defaulting to null.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintInterventionItemDto(
    val id: Long? = null,
    val description: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    val unit: String? = null,
    val type: String? = null,
)
