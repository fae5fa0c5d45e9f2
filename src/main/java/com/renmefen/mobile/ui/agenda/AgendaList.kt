/*
 * Holds one page of agenda results as returned by the repository's list call: items, paging
 * metadata, facet groups keyed by name, sort options, a free-form summary map and boolean
 * permission flags keyed by name.
 */
package com.renmefen.mobile.ui.agenda

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AgendaList(
    val items: List<AgendaItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any>? = null,
    val can: Map<String, Boolean>? = null,
)
