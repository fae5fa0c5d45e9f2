/*
 * Holds one page of customers as parsed by Moshi; every property is nullable and defaults to null,
 * so a key missing from the JSON leaves that property empty.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerList(
    val items: List<CustomerItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
    val can: Map<String, Boolean>? = null,
)
