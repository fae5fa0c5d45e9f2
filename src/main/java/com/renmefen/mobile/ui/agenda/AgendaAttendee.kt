package com.renmefen.mobile.ui.agenda

import com.squareup.moshi.JsonClass

/** A guest / participant. */
@JsonClass(generateAdapter = false)
data class AgendaAttendee(
    val name: String? = null,
    val role: String? = null,
    val status: String? = null,
)
