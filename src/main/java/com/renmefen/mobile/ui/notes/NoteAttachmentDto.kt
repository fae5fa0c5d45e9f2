/*
 * Holds one note attachment's JSON fields; only id is required, and every other field defaults to
 * null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteAttachmentDto(
    val id: Long,
    val filename: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    val url: String? = null
)
