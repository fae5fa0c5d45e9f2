package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Facet: `{key, label, count}`. */
@JsonClass(generateAdapter = false)
data class FacetDto(
    val key: String,
    val label: String? = null,
    val count: Int? = null,
)
