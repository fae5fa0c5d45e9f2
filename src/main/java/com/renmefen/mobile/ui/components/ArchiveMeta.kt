/*
 * Holds paging metadata for ArchivePage, reading the current_page and last_page JSON keys into
 * camelCase fields, all nullable.
 */
package com.renmefen.mobile.ui.components

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ArchiveMeta(
    @Json(name = "current_page") val currentPage: Int? = null,
    @Json(name = "last_page") val lastPage: Int? = null,
    val total: Int? = null,
)
