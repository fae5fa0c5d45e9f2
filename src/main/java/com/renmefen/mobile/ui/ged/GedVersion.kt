/*
 * Describes one stored document version as Moshi reads it from JSON, mapping snake_case keys onto
 * camelCase properties.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id lacks a default, so it is the one field a caller must always supply.
 */
@JsonClass(generateAdapter = false)
data class GedVersion(
    val id: Long,
    @Json(name = "version_number") val versionNumber: Int? = null,
    @Json(name = "original_filename") val originalFilename: String? = null,
    val size: Long? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    val note: String? = null,
    @Json(name = "uploaded_by") val uploadedBy: GedVersionUser? = null,
    @Json(name = "created_at") val createdAt: String? = null,
)
