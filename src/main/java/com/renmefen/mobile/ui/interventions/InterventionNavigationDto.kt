/*
 * Holds an intervention's navigation target read from JSON by Moshi. Every field defaults to null,
 * and the coordinates use the FlexibleDouble qualifier.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InterventionNavigationDto(
    val label: String? = null,
    val address: String? = null,
    @FlexibleDouble val latitude: Double? = null,
    @FlexibleDouble val longitude: Double? = null,
)
