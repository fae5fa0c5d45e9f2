/*
 * Holds one checklist entry of a note, mapping the snake_case JSON keys is_completed and
 * sort_order onto Kotlin properties.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteChecklistDto(
    val id: Long,
    val content: String,
    @Json(name = "is_completed") val isCompleted: Boolean = false,
    @Json(name = "sort_order") val sortOrder: Int? = null
)
