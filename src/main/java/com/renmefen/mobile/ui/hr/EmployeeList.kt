/*
 * Wraps one page of employee rows with list metadata, facets and sort options.
 */
package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * summary is untyped, so Moshi yields its numbers as Double.
 */
@JsonClass(generateAdapter = false)
data class EmployeeList(
    val items: List<EmployeeItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any>? = null,
)
