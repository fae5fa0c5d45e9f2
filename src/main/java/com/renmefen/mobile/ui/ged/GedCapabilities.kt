package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Per-folder authorizations returned by the listing (`can`). Every field is
 * nullable, so a missing key decodes to null.
 */
@JsonClass(generateAdapter = false)
data class GedCapabilities(
    val upload: Boolean?,
    val delete: Boolean?,
    @Json(name = "manage_folders") val manageFolders: Boolean?,
    val trash: Boolean?,
    /** Optional capabilities: absent keys default to null. */
    val copy: Boolean? = null,
    val versions: Boolean? = null,
    val replace: Boolean? = null,
    @Json(name = "versions_restore") val versionsRestore: Boolean? = null,
    val rotate: Boolean? = null,
    val usage: Boolean? = null,
    @Json(name = "update_folders") val updateFolders: Boolean? = null,
    val tags: Boolean? = null,
)
