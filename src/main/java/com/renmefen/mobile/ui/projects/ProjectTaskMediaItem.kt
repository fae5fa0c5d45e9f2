package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.appelsoffres.mediaGedFile
import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Item média d'une tâche, tel que servi par le serveur (champs dénormalisés, tous optionnels).
 */
@JsonClass(generateAdapter = false)
data class ProjectTaskMediaItem(
    val id: Long? = null,
    val name: String? = null,
    @Json(name = "file_type") val fileType: String? = null,
    @Json(name = "file_size") val fileSize: Long? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "media_uuid") val mediaUuid: String? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    @Json(name = "inline_url") val inlineUrl: String? = null,
    @Json(name = "thumb_url") val thumbUrl: String? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
) {
    /** Fiche GED de l'item (aperçu et vignette) ; null sans `media_uuid`. */
    fun toGedFile(): GedFile? = mediaUuid?.let {
        // A missing id becomes 0. The image flag is null, not false, when `mimeType` is unknown.
        mediaGedFile(id ?: 0L, it, name, mimeType, fileSize,
            mimeType?.startsWith("image/"), inlineUrl, thumbUrl, createdAt)
    }
}
