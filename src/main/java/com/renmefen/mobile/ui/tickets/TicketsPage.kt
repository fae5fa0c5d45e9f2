package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Paginated tickets page — reuses the shared ListMeta/FacetDto/SortOptionDto DTOs, adds ticket items. */
@JsonClass(generateAdapter = false)
data class TicketsPage(
    val items: List<TicketItem>?,
    val meta: ListMetaDto?,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
    val can: Map<String, Boolean>? = null,
)
