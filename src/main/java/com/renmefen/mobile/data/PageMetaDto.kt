package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Méta d'une page. */
@JsonClass(generateAdapter = false)
data class PageMetaDto(
    @Json(name = "current_page") val currentPage: Int?,
    @Json(name = "last_page") val lastPage: Int?,
    val total: Int?,
)
