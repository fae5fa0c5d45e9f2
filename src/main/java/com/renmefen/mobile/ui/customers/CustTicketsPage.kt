/*
 * Same shape as CustDocsPage but holding tickets; every part defaults to null when the JSON omits
 * it.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustTicketsPage(
    val items: List<CustTicket>? = null,
    val pagination: SubPagination? = null,
    val summary: SubSummary? = null,
    val facets: SubFacets? = null,
    val can: Map<String, Boolean>? = null,
)
