package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Agenda. */
@JsonClass(generateAdapter = false)
data class ACalendar(
    val id: Long,
    val name: String? = null,
    val color: String? = null,
)
