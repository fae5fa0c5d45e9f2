/*
 * Holds a photo decoded by Moshi from snake_case JSON keys, with every field optional, and turns
 * it into a GedFile through mediaGedFile for display.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.appelsoffres.mediaGedFile
import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Photo rattachée à une fiche, convertible en GedFile pour l'affichage.
 */
@JsonClass(generateAdapter = false)
data class FieldPhoto(
    @Json(name = "media_uuid") val mediaUuid: String? = null,
    val name: String? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    @Json(name = "inline_url") val inlineUrl: String? = null,
    @Json(name = "thumb_url") val thumbUrl: String? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
) {
    /** Convertit en GedFile (qualifié = true) ; null si pas de média. */
    fun toGedFile(): GedFile? {
        // A photo with no media UUID yields no GedFile, so callers must handle null.
        val uuid = mediaUuid ?: return null
        // Id is fixed at 0; size, image flag and creation date stay null, and downloadUrl is not
        // passed on.
        return mediaGedFile(
            id = 0L,
            uuid = uuid,
            name = name,
            mimeType = mimeType,
            size = null,
            isImage = null,
            inlineUrl = inlineUrl,
            thumbUrl = thumbUrl,
            createdAtIso = null,
        )
    }
}
