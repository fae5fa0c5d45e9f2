/*
 * Holds an archive record: its UUID and the archived_at timestamp string.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AArchive(
    val uuid: String? = null,
    @Json(name = "archived_at") val archivedAt: String? = null,
)
