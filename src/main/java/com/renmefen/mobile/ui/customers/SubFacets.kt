/*
 * Type, status and priority facet lists for a customer's sub-lists. Each group defaults to null
 * when absent.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SubFacets(
    val types: List<SubFacet>? = null,
    val statuses: List<SubFacet>? = null,
    val priorities: List<SubFacet>? = null
)
