/*
 * Holds one page of the HR documents list as Moshi decodes it: items, list meta, facets keyed by
 * name and sort options, each nullable and null by default.
 */
package com.renmefen.mobile.ui.hrdocs

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class HrDocumentsPage(
    val items: List<HrDocumentItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
)
