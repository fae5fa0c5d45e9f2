/*
 * Wraps a single attachment under the JSON key item, which defaults to null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteAttachmentItemResponse(val item: NoteAttachmentDto? = null)
