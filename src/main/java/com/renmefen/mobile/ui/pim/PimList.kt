/*
 * One page of PIM product rows decoded from JSON, with list metadata, facet lists grouped under
 * string keys, sort options read from the sort_options key and an untyped summary map.
 */
package com.renmefen.mobile.ui.pim

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PimList(
    val items: List<PimProductItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any>? = null,
)
