/*
 * Wraps a note's comments under the JSON key comments; the list defaults to null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteCommentsResponse(val comments: List<NoteCommentDto>? = null)
