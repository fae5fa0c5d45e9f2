package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.data.FacetDto
import com.renmefen.mobile.data.ListMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Inbox list. */
@JsonClass(generateAdapter = false)
data class MailInbox(
    val items: List<MailItem>? = null,
    val meta: ListMetaDto? = null,
    val facets: Map<String, List<FacetDto>>? = null,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>? = null,
    val summary: Map<String, kotlin.Any?>? = null,
)
