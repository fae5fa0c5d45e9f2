/*
 * Moshi model of one presence at an affaire, with an arrival time, an optional departure time,
 * suggested hours and a status. Computed properties turn these fields into display text and flags,
 * and range hands the formatting to presenceRange.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsPresence(
    val id: Long,
    val date: String?,
    @Json(name = "affaire_id") val affaireId: Long?,
    @Json(name = "affaire_uuid") val affaireUuid: String?,
    @Json(name = "affaire_code") val affaireCode: String?,
    @Json(name = "affaire_name") val affaireName: String?,
    @Json(name = "arrived_at") val arrivedAt: String,
    @Json(name = "left_at") val leftAt: String?,
    @Json(name = "duration_minutes") val durationMinutes: Int?,
    @Json(name = "suggested_hours") val suggestedHours: Double?,
    val confidence: Int?,
    val source: String?,
    val vehicle: String?,
    val status: String?,
    @Json(name = "timesheet_entry_id") val timesheetEntryId: Long?,
    val label: String?,
) {
    /**
     * Joins whichever of code and name are non-null with " · "; if both are null it gives
     * "Affaire".
     */
    val affaireTitle: String
        get() = listOfNotNull(affaireCode, affaireName).joinToString(" · ").ifEmpty { "Affaire" }

    val range: String get() = presenceRange(arrivedAt, leftAt)

    /**
     * Only the exact status "rejected" counts; null or any other value is false.
     */
    val isRejected: Boolean get() = status == "rejected"

    /** Encore ouverte (n'a pas reçu d'heure de départ). */
    val isOngoing: Boolean get() = leftAt == null
}
