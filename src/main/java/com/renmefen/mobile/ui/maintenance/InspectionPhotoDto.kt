/*
 * Maps one inspection photo or video record from JSON onto Kotlin properties, renaming the
 * snake_case keys. Every field is nullable, so missing data stays null, and the video getter works
 * out the media kind from the flag and the MIME type together.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Defaults fill in only when a key is absent, and an explicit JSON null still gives null. Example:
 * isVideo false with mimeType "video/mp4" still counts as video.
 */
@JsonClass(generateAdapter = false)
data class InspectionPhotoDto(
    val id: Long?,
    val caption: String?,
    @Json(name = "sort_order") val sortOrder: Int?,
    @Json(name = "media_uuid") val mediaUuid: String?,
    @Json(name = "mime_type") val mimeType: String?,
    @Json(name = "is_video") val isVideo: Boolean?,
    @Json(name = "inline_url") val inlineUrl: String?,
    @Json(name = "download_url") val downloadUrl: String?,
    @Json(name = "thumb_url") val thumbUrl: String?,
    @Json(name = "field_name") val fieldName: String? = null,
    // Report layout settings
    @Json(name = "report_rotation") val reportRotation: Int? = 0,
    @Json(name = "report_size") val reportSize: String? = "medium",
    @Json(name = "report_highlight_color") val reportHighlightColor: String? = null,
    @Json(name = "report_hidden") val reportHidden: Boolean? = false,
) {
    // A video if flagged as such or if the MIME type is a video type.
    val video: Boolean
        get() = isVideo == true || mimeType?.startsWith("video/") == true
}
