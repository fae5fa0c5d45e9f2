package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/** Page d'appels d'offres d'un client. */
@JsonClass(generateAdapter = false)
data class CustAppelsOffresPage(
    val items: List<CustAppelOffre>? = null,
    val pagination: SubPagination? = null,
    val summary: SubSummary? = null,
    val facets: SubFacets? = null,
    val can: Map<String, Boolean>? = null,
)
