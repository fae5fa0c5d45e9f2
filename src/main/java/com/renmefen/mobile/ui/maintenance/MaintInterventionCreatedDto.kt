/*
 * Holds the reply describing a newly created intervention.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintInterventionCreatedDto(
    val uuid: String,
    val reference: String? = null,
    val status: String? = null,
    @Json(name = "intervention_date") val interventionDate: String? = null
)
