package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── Réceptions de travaux + réserves ──────────────────────

@JsonClass(generateAdapter = false)
data class Reception(
    val id: Long,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    @Json(name = "reception_date") val receptionDate: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val attendees: String? = null,
    val notes: String? = null,
    @Json(name = "open_reserves") val openReserves: Int? = null,
    @Json(name = "total_reserves") val totalReserves: Int? = null,
    @Json(name = "reserves_lifted_at") val reservesLiftedAt: String? = null,
    val reserves: List<Reserve>? = null,
)
