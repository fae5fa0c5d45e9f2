package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Corps de requête pour créer un lien de partage. */
@JsonClass(generateAdapter = false)
data class GedShareLinkBody(
    @Json(name = "file_uuids") val fileUuids: List<String>?,
    @Json(name = "folder_ids") val folderIds: List<Long>?,
    val label: String? = null,
    @Json(name = "expiry_days") val expiryDays: Int? = null,
    @Json(name = "max_downloads") val maxDownloads: Int? = null,
)
