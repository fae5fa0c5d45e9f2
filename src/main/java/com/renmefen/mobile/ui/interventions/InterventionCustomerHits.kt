/*
 * Moshi wrapper around a nullable list of customer search hits.
 */
package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InterventionCustomerHits(
    val items: List<InterventionCustomerHit>? = null,
)
