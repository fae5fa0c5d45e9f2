/*
 * Holds the pagination block of a JSON response; every field is nullable and defaults to null, so
 * absent keys simply stay null.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi builds no generated adapter, so decoding relies on a
 * reflective one.
 */
@JsonClass(generateAdapter = false)
data class SubPagination(
    val page: Int? = null, @Json(name = "per_page") val perPage: Int? = null,
    val total: Int? = null, @Json(name = "last_page") val lastPage: Int? = null,
    @Json(name = "has_more") val hasMore: Boolean? = null,
)
