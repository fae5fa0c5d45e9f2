/*
 * Moshi wrapper for user search results; a missing items key gives null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteUsersSearchResponse(
    val items: List<NoteUserDto>? = null,
)
