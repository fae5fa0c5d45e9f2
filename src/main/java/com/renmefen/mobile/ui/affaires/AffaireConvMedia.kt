package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.appelsoffres.mediaGedFile
import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Média joint à une conversation de l'affaire. */
@JsonClass(generateAdapter = false)
data class AffaireConvMedia(
    @Json(name = "media_uuid") val mediaUuid: String,
    val name: String? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    val size: Long? = null,
    @Json(name = "is_image") val isImage: Boolean? = null,
    @Json(name = "thumb_url") val thumbUrl: String? = null,
    @Json(name = "inline_url") val inlineUrl: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
) {
    /** Convertit le média en GedFile, avec un identifiant négatif dérivé de l'index. */
    fun toGedFile(index: Int): GedFile = mediaGedFile(
        -(index + 1L),
        mediaUuid,
        name,
        mimeType,
        size,
        isImage,
        inlineUrl,
        thumbUrl,
        createdAt,
    )
}
