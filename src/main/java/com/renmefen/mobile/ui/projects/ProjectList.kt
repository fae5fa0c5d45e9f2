/*
 * Holds one page of a project list response: the items, paging meta, facet lists keyed by string,
 * sort options, a loose summary map and a boolean map named can.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectList(
    val items: List<ProjectItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
    val can: Map<String, Boolean>? = null,
)
