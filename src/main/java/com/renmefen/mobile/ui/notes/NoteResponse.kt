/*
 * Wraps a single note payload; note stays null when absent.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteResponse(val note: NoteDto? = null)
