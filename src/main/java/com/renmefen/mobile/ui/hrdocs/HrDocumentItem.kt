package com.renmefen.mobile.ui.hrdocs

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Un document RH du salarié. */
@JsonClass(generateAdapter = false)
data class HrDocumentItem(
    val id: Long? = null,
    val uuid: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val name: String? = null,
    val date: String? = null,
    @Json(name = "valid_from") val validFrom: String? = null,
    @Json(name = "valid_until") val validUntil: String? = null,
    val size: Long? = null,
    val mime: String? = null,
    val available: Boolean? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
)
