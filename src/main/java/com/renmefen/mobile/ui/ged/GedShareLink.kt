package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Lien de partage GED.
 */
@JsonClass(generateAdapter = false)
data class GedShareLink(
    val id: Long,
    val url: String,
    val label: String? = null,
    @Json(name = "expires_at") val expiresAt: String? = null,
    @Json(name = "max_downloads") val maxDownloads: Int? = null,
    @Json(name = "download_count") val downloadCount: Int? = null,
    @Json(name = "is_valid") val isValid: Boolean? = null,
    @Json(name = "created_at") val createdAt: String? = null,
)
