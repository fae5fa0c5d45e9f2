package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Pièce liée. */
@JsonClass(generateAdapter = false)
data class DocLink(
    val direction: String? = null,
    @Json(name = "link_type") val linkType: String? = null,
    val uuid: String? = null,
    val number: String? = null,
    val type: String? = null,
    val status: String? = null,
    val date: String? = null,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double? = null,
)
