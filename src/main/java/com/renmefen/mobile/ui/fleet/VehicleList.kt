/*
 * Wraps a decoded vehicle list with its metadata, facets, sort options, summary and boolean flags.
 */
package com.renmefen.mobile.ui.fleet

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null; summary values stay untyped Any, and facets map each string key to
 * a list.
 */
@JsonClass(generateAdapter = false)
data class VehicleList(
    val items: List<VehicleItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any>? = null,
    val can: Map<String, Boolean>? = null,
)
