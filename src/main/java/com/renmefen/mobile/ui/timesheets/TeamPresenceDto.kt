package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * No generated adapter, so decoding is reflective. id is the only non-nullable field, so a payload
 * without it cannot decode. Constructor defaults apply only through a Kotlin-aware adapter.
 */
@JsonClass(generateAdapter = false)
data class TeamPresenceDto(
    val id: Long,
    @Json(name = "user_name") val userName: String?,
    val date: String?,
    @Json(name = "affaire_code") val affaireCode: String?,
    @Json(name = "affaire_name") val affaireName: String?,
    @Json(name = "suggested_hours") val suggestedHours: Double?,
    val label: String?,
    // The fields below are nullable and defaulted: a leaner payload may omit them.
    @Json(name = "user_id") val userId: Long? = null,
    @Json(name = "affaire_id") val affaireId: Long? = null,
    @Json(name = "arrived_at") val arrivedAt: String? = null,
    @Json(name = "left_at") val leftAt: String? = null,
    val vehicle: String? = null,
    // Per-action permissions, keyed by action name.
    val can: Map<String, Boolean>? = null,
) {
    /**
     * Per-action permission with a permissive fallback.
     * Only `false` hides a control: an absent `can` block or key stays `true`.
     */
    val acceptAllowed: Boolean get() = can?.get("accept") ?: true
    /**
     * Same permissive fallback as accept. Each key is read on its own, so an explicit false for
     * one action leaves the other allowed.
     */
    val rejectAllowed: Boolean get() = can?.get("reject") ?: true

    /** Affaire headline: code and name joined by " · ", "Affaire" fallback when both are missing. */
    val affaireTitle: String
        get() = listOfNotNull(affaireCode, affaireName).joinToString(" · ").ifEmpty { "Affaire" }

    /** The presence time range, null when the arrival time is missing. */
    val range: String?
        get() = arrivedAt?.let { presenceRange(it, leftAt) }
}
