/*
 * Models one page of the intervention list: rows plus optional permission flags, paging metadata,
 * facets, sort choices and a free-form summary.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter false, Moshi builds no generated adapter, so parsing relies on reflection.
 */
@JsonClass(generateAdapter = false)
data class InterventionList(
    val items: List<InterventionRow>?,
    val can: Map<String, Boolean>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
)
