/*
 * One page of customer documents with its pagination, summary, facets and can flags, each null
 * when absent.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustDocsPage(
    val items: List<CustDoc>? = null,
    val pagination: SubPagination? = null,
    val summary: SubSummary? = null,
    val facets: SubFacets? = null,
    val can: Map<String, Boolean>? = null,
)
