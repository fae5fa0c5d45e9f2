/*
 * Maps a JSON reply giving counts of updated affaire and project entries plus a status; every
 * field defaults to null.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsReviewResult(
    @Json(name = "affaire_entries_updated") val affaireEntriesUpdated: Int? = null,
    @Json(name = "project_entries_updated") val projectEntriesUpdated: Int? = null,
    val status: String? = null,
)
