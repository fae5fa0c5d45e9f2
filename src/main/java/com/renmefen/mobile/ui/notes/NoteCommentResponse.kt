/*
 * Wraps a single comment under the JSON key comment, which defaults to null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteCommentResponse(val comment: NoteCommentDto? = null)
