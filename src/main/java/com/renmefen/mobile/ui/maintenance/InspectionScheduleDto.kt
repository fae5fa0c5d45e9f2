/*
 * Holds one inspection passage as Moshi decodes it from snake_case JSON, with dates and timestamps
 * kept as raw strings. Every field except uuid is nullable, and those with defaults may be absent
 * from the payload.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InspectionScheduleDto(
    val uuid: String,
    @Json(name = "passage_number") val passageNumber: Int?,
    @Json(name = "scheduled_date") val scheduledDate: String?,
    val status: String?,
    @Json(name = "completed_at") val completedAt: String?,
    @Json(name = "results_count") val resultsCount: Int?,
    val start: String? = null,
    val end: String? = null,
    val precision: String? = null,
    @Json(name = "assigned_to") val assignedTo: Long? = null,
    val intervention: MaintInterventionRefDto? = null,
    @Json(name = "completed_at_iso") val completedAtIso: String? = null,
    @Json(name = "is_signed") val isSigned: Boolean? = null,
    @Json(name = "inspector_name") val inspectorName: String? = null,
    val beneficiaries: List<Map<String, Any?>>? = null,
) {
    /**
     * Builds a display label from the passage number: 3 gives "Passage 3", and null gives "Passage
     * ?".
     */
    val title: String get() = "Passage ${passageNumber ?: "?"}"
}
