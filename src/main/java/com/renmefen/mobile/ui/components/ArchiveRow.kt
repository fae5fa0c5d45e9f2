package com.renmefen.mobile.ui.components

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * One archived entry. Only [uuid] is required; the other fields are
 * optional and stay null when absent.
 */
@JsonClass(generateAdapter = false)
data class ArchiveRow(
    val uuid: String,
    val reference: String? = null,
    val name: String? = null,
    val customer: String? = null,
    @Json(name = "archived_at") val archivedAt: String? = null,
)
