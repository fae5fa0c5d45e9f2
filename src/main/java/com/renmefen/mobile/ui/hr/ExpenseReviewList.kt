package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Enveloppe de la liste de revue des notes de frais. */
@JsonClass(generateAdapter = false)
data class ExpenseReviewList(
    val items: List<ExpenseReview>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    val summary: ExpenseReviewSummary? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val can: Map<String, Boolean>? = null,
)
