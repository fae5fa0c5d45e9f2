/*
 * Wraps checklist entries under the JSON key items; the list defaults to null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteChecklistListResponse(val items: List<NoteChecklistDto>? = null)
