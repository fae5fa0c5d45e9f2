/*
 * Holds one attachment's name, MIME type and URLs as parsed from JSON, and derives an image flag
 * and a GedFile view from them.
 */
package com.renmefen.mobile.ui.tickets

import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A ticket/message attachment. Gives [asGedFile] so it can be shown as a [GedFile]. */
@JsonClass(generateAdapter = false)
data class TicketAttachment(
    val name: String?,
    val mime: String?,
    @Json(name = "inline_url") val inlineUrl: String?,
    @Json(name = "download_url") val downloadUrl: String?,
    @Json(name = "thumb_url") val thumbUrl: String?,
) {
    /**
     * A null MIME type counts as not an image.
     */
    val isImage: Boolean get() = mime?.startsWith("image/") == true

    val asGedFile: GedFile
        get() {
            // Uses the first non-null of inline URL, download URL and name, so a file name can
            // still be built when no URL is set.
            val url = inlineUrl ?: downloadUrl ?: name ?: ""
            val fileName = url.substringAfterLast('/').substringBefore('?').ifBlank { "att-${hashCode()}" }
            // The id is the file name's hash, so attachments with equal file names get equal ids;
            // the extension is empty when name has no dot, and the kind is "pdf" only for exactly
            // "application/pdf".
            return GedFile(
                fileName.hashCode().toLong(), fileName, name,
                name, name?.substringAfterLast('.', ""),
                mime,
                when { isImage -> "image"; mime == "application/pdf" -> "pdf"; else -> "other" },
                null, null, null, null,
                isImage, inlineUrl, downloadUrl, thumbUrl,
                null, null, null, null, null,
            )
        }
}
