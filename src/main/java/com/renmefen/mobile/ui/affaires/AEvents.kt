package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

// ── Events ─────────────────────────────────────────────────────────────────
@JsonClass(generateAdapter = false)
data class AEvents(
    val items: List<AEvent>? = null,
    val calendars: List<ACalendar>? = null,
    val timezone: String? = null,
    val can: Map<String, Boolean>? = null,
)
