/*
 * Holds one stored file as read from JSON by Moshi, with snake_case keys mapped onto Kotlin
 * properties. Fields from caption onward default to null, so payloads lacking them still parse.
 * Three computed getters build display text from the raw fields: a name, a geo check and a geo
 * label.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Locale

/**
 * No generated adapter is requested, so Moshi must read this class through a reflection-based
 * adapter.
 */
@JsonClass(generateAdapter = false)
data class GedFile(
    val id: Long,
    val uuid: String,
    val filename: String?,
    @Json(name = "original_filename") val originalFilename: String?,
    @Json(name = "extension") val ext: String?,
    @Json(name = "mime_type") val mimeType: String?,
    val kind: String?,
    val size: Long?,
    @Json(name = "size_human") val sizeHuman: String?,
    val title: String?,
    val description: String?,
    @Json(name = "is_image") val isImage: Boolean?,
    @Json(name = "inline_url") val inlineUrl: String?,
    @Json(name = "download_url") val downloadUrl: String?,
    @Json(name = "thumb_url") val thumbUrl: String?,
    @Json(name = "uploaded_by_name") val uploadedByName: String?,
    @Json(name = "folder_id") val folderId: Long?,
    @Json(name = "created_at") val createdAt: String?,
    @Json(name = "created_at_iso") val createdAtIso: String?,
    @Json(name = "deleted_at") val deletedAt: String?,
    val caption: String? = null,
    @Json(name = "alt_text") val altText: String? = null,
    val tags: List<GedTag>? = null,
    @Json(name = "geo_lat") val geoLat: Double? = null,
    @Json(name = "geo_lng") val geoLng: Double? = null,
    @Json(name = "geo_address") val geoAddress: String? = null,
    @Json(name = "geo_taken_at") val geoTakenAt: String? = null,
    @Json(name = "geo_source") val geoSource: String? = null,
    @Json(name = "is_system") val isSystem: Boolean? = null,
    val can: Map<String, Boolean>? = null
) {
    /**
     * Takes the original filename first, then the stored one, then the fixed text. An empty string
     * is not null, so it is returned as is.
     */
    val displayName: String get() = originalFilename ?: filename ?: "Fichier"
    /**
     * A label is only produced when both coordinates are present; one coordinate alone counts as
     * no location.
     */
    val hasGeo: Boolean get() = geoLat != null && geoLng != null
    /**
     * The address wins when present. Otherwise latitude 48.8566123 and longitude 2.3522 give
     * "48.85661, 2.35220". Locale.US keeps the dot as decimal separator on any device locale.
     */
    val geoLabel: String? get() = if (!hasGeo) null else
        geoAddress ?: String.format(Locale.US, "%.5f, %.5f", geoLat, geoLng)
}
