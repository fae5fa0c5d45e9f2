/*
 * Holds paging metadata for a list response, with the sort settings nested as ListSortDto.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Snake_case JSON keys map to camelCase fields, and any missing key leaves null.
 */
@JsonClass(generateAdapter = false)
data class ListMetaDto(
    @Json(name = "current_page") val currentPage: Int? = null,
    @Json(name = "last_page") val lastPage: Int? = null,
    val total: Int? = null,
    @Json(name = "per_page") val perPage: Int? = null,
    @Json(name = "has_more") val hasMore: Boolean? = null,
    val sort: ListSortDto? = null
)
