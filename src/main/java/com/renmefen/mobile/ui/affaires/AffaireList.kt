/*
 * Holds one page of affaires as Moshi reads it: the items, plus optional totals, status counts,
 * paging meta, facets, sort options, summary and permission flags.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Absent optional keys fall back to their defaults, and truncated is transient, so JSON never sets
 * it.
 */
@JsonClass(generateAdapter = false)
data class AffaireList(
    val items: List<AffaireItem>,
    val total: Int?,
    @Json(name = "status_counts") val statusCounts: Map<String, Int>? = null,
    val meta: ListMetaDto? = null,
    @Transient val truncated: Boolean = false,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any>? = null,
    val can: Map<String, Boolean>? = null,
)
