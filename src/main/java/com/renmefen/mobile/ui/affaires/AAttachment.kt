/*
 * Describes one attachment of an affaire as Moshi reads it from JSON and turns it into a GED file
 * through mediaGedFile.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.appelsoffres.mediaGedFile
import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Pièce jointe d'une affaire, convertible en fichier GED.
 */
@JsonClass(generateAdapter = false)
data class AAttachment(
    @Json(name = "media_uuid") val mediaUuid: String? = null,
    val name: String? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    val size: Long? = null,
    @Json(name = "inline_url") val inlineUrl: String? = null,
    @Json(name = "thumb_url") val thumbUrl: String? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
) {
    fun toGedFile(): GedFile? {
        // An attachment with no media UUID returns null, so callers must handle attachments that
        // cannot become GED files.
        val uuid = mediaUuid ?: return null
        // Passes the UUID, name, MIME type, size, inline URL and thumbnail URL, with 0L and null
        // in the other positions.
        return mediaGedFile(
            0L, uuid, name, mimeType, size,
            null, inlineUrl, thumbUrl, null,
        )
    }
}
