/*
 * Wraps a list of attachments under the JSON key items; the list itself defaults to null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteAttachmentsListResponse(val items: List<NoteAttachmentDto>? = null)
