/*
 * Holds one decoded page of a list response: AoItem entries, paging meta, facet lists grouped by
 * key, sort choices, a loose summary map and boolean flags keyed by name.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi generates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class AoList(
    val items: List<AoItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
    val can: Map<String, Boolean>? = null,
)
