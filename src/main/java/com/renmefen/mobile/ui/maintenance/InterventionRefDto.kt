/*
 * Points to an intervention by uuid and reference; already_generated stays null when that key is
 * missing.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InterventionRefDto(
    @Json(name = "intervention_uuid") val interventionUuid: String?,
    val reference: String?,
    @Json(name = "already_generated") val alreadyGenerated: Boolean? = null,
)
