/*
 * Describes a Moshi-decoded message attachment, mapping its snake_case JSON keys to properties,
 * and converts it into a GedFile.
 */
package com.renmefen.mobile.ui.messaging

import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * asGedFile builds a new GedFile on each access. kind is image when isImage is true, else pdf for
 * application/pdf, else other. report.pdf with a null isImage gives ext pdf and kind pdf. A null
 * mediaUuid with id 7 gives uuid att-7.
 */
@JsonClass(generateAdapter = false)
data class MsgAttachment(
    val id: Long, val type: String?,
    @Json(name = "media_uuid") val mediaUuid: String?,
    val name: String?,
    @Json(name = "mime_type") val mimeType: String?,
    val size: Long?,
    @Json(name = "is_image") val isImage: Boolean?,
    @Json(name = "inline_url") val inlineUrl: String?,
    @Json(name = "download_url") val downloadUrl: String?,
    @Json(name = "thumb_url") val thumbUrl: String?,
) {
    /** Convertit la pièce jointe en GedFile. */
    val asGedFile: GedFile get() = GedFile(
        id = id, uuid = mediaUuid ?: "att-${id}", title = name, filename = name,
        ext = name?.substringAfterLast('.', ""), mimeType = mimeType,
        kind = if (isImage == true) "image" else if (mimeType == "application/pdf") "pdf" else "other",
        size = size, originalFilename = null, sizeHuman = null, description = null,
        isImage = isImage, inlineUrl = inlineUrl, downloadUrl = downloadUrl, thumbUrl = thumbUrl,
        uploadedByName = null, folderId = null, createdAt = null, createdAtIso = null, deletedAt = null,
    )
}
