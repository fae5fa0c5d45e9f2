package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Page de la liste des dépenses telle que renvoyée en JSON. */
@JsonClass(generateAdapter = false)
data class ExpensesPage(
    val items: List<ExpenseItem>?,
    val meta: ListMetaDto?,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, Any?>? = null,
    val can: Map<String, Boolean>? = null,
)
