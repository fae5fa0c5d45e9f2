/*
 * Moshi wrapper for a note list; a missing notes key gives null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NotesListResponse(
    val notes: List<NoteDto>? = null,
)
