package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/** Page d'affaires d'un client. */
@JsonClass(generateAdapter = false)
data class CustAffairesPage(
    val items: List<CustAffaire>? = null,
    val pagination: SubPagination? = null,
    val summary: SubSummary? = null,
    val facets: SubFacets? = null,
    val can: Map<String, Boolean>? = null,
)
