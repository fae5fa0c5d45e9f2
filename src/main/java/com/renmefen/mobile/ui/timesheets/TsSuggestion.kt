/*
 * Holds one timesheet suggestion read from JSON with snake_case keys, and derives two display
 * strings from it: a title from the affaire fields and a French day label from the date.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@JsonClass(generateAdapter = false)
data class TsSuggestion(
    val id: Long,
    val date: String,
    @Json(name = "affaire_id") val affaireId: Long?,
    @Json(name = "affaire_code") val affaireCode: String?,
    @Json(name = "affaire_name") val affaireName: String?,
    @Json(name = "arrived_at") val arrivedAt: String,
    @Json(name = "left_at") val leftAt: String,
    @Json(name = "duration_minutes") val durationMinutes: Int?,
    @Json(name = "suggested_hours") val suggestedHours: Double,
    val confidence: Int?,
    val vehicle: String?,
    val label: String?,
    val can: Map<String, Boolean>? = null,
) {
    /**
     * Joins whichever of code and name are present, so code "A12" with no name gives "A12", and
     * both null give the fallback "Affaire".
     */
    val title: String
        get() = listOfNotNull(affaireCode, affaireName).joinToString(" · ").ifEmpty { "Affaire" }

    /** "Lun. 3 oct." — French weekday + day + month, capitalised; the raw date if it can't be parsed. */
    val dayLabel: String
        get() = runCatching {
            // Parses only the ISO yyyy-MM-dd form; any parse or format failure is caught and the
            // raw string is returned.
            LocalDate.parse(date)
                .format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH))
                .replaceFirstChar { it.uppercase() }
        }.getOrElse { date }
}
