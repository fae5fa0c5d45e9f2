/*
 * Pairs an optional list of versions with the number of the current version.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedVersions(
    @Json(name = "current_version") val currentVersion: Int? = null,
    val items: List<GedVersion>? = null,
)
