package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Revue d'une feuille. */
@JsonClass(generateAdapter = false)
data class TsReview(
    val comment: String? = null,
    val reviewer: TsReviewer? = null,
    @Json(name = "reviewed_by") val reviewedBy: TsReviewer? = null,
    val status: String? = null,
    @Json(name = "reviewed_at") val reviewedAt: String? = null,
    @Json(name = "reviewed_at_iso") val reviewedAtIso: String? = null,
) {
    /** Nom du relecteur (reviewer ?? reviewed_by), null si vide. */
    val who: String?
        get() = (reviewer ?: reviewedBy)?.name?.takeIf { it.isNotBlank() }
}
