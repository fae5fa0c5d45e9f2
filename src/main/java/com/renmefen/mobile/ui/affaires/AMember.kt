package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── Members ────────────────────────────────────────────────────────────────
@JsonClass(generateAdapter = false)
data class AMember(
    val id: Long,
    @Json(name = "user_id") val userId: Long? = null,
    val name: String? = null,
    val email: String? = null,
    val role: String? = null,
    @Json(name = "role_label") val roleLabel: String? = null,
    @FlexibleDouble @Json(name = "hourly_rate") val hourlyRate: Double? = null,
    val can: Map<String, Boolean>? = null,
)
