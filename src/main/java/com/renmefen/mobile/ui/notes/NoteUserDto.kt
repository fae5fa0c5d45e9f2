/*
 * Moshi model of a user whose name and email may be absent.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteUserDto(
    val id: Long,
    val name: String? = null,
    val email: String? = null,
)
