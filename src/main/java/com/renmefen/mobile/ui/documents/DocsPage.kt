package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Documents page body.
 *
 *  - `can` lives at the top level, not inside each row.
 *  - `status_counts` are counts keyed by status.
 *  - `facets` is key → list of [FacetDto].
 *  - `sort_options` lists the available sort choices.
 */
@JsonClass(generateAdapter = false)
data class DocsPage(
    val items: List<DocItem>?,
    val meta: ListMetaDto?,
    val can: DocCan?,
    val totals: DocTotals? = null,
    /** Counts keyed by status. */
    @Json(name = "status_counts") val statusCounts: Map<String, Int>? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
)
