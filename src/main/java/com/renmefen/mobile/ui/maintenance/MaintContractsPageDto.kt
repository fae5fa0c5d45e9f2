package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.PageMetaDto
import com.renmefen.mobile.data.SortOptionDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Page paginée des contrats de maintenance, avec tri appliqué, options de tri et droits servis `can`.
@JsonClass(generateAdapter = false)
data class MaintContractsPageDto(
    val items: List<MaintContractDto>?,
    val meta: PageMetaDto?,
    @Json(name = "applied_sort") val appliedSort: String?,
    @Json(name = "sort_options") val sortOptions: List<SortOptionDto>?,
    val can: Map<String, Boolean>? = null,
)
