package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** La réponse de la recherche globale. */

@JsonClass(generateAdapter = false)
data class SearchResponse(
    val results: List<SearchResult>? = null,
)
