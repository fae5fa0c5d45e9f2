/*
 * Moshi wrapper for one share; a missing share key gives null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteShareResponse(
    val share: NoteShareDto? = null,
)
