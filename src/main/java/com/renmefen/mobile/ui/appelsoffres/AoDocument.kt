/*
 * Holds one document attached to a call for tenders, decoded from snake_case JSON. Every field
 * except id may be null. toGedFile turns it into a GedFile only when a media UUID is present.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Un document attaché à un appel d'offre. */
@JsonClass(generateAdapter = false)
data class AoDocument(
    val id: Long,
    val name: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    val size: Long? = null,
    @Json(name = "is_image") val isImage: Boolean? = null,
    @Json(name = "media_uuid") val mediaUuid: String? = null,
    @Json(name = "inline_url") val inlineUrl: String? = null,
    @Json(name = "thumb_url") val thumbUrl: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
) {
    /** Pont AO → GED : null lorsque le document n'a pas de media_uuid. */
    fun toGedFile(): GedFile? = mediaUuid?.let {
        // The let block runs only for a non-null mediaUuid, so documents without one return null
        // and never reach mediaGedFile.
        mediaGedFile(id, it, name, mimeType, size, isImage, inlineUrl, thumbUrl, createdAt)
    }
}
