/*
 * Moshi wrapper for a share list; a missing shares key gives null.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteSharesResponse(
    val shares: List<NoteShareDto>? = null,
)
