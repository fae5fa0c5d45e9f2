/*
 * Describes one element row of a maintenance list decoded from JSON, carrying plan, inspection and
 * open-ticket fields under snake_case keys. Every field but uuid is nullable and defaults to null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * title is recomputed on each read and skips blank values: name "  " with code "P-12" gives
 * "P-12", and both null gives "Élément".
 */
@JsonClass(generateAdapter = false)
data class MaintElementRowDto(
    val id: Long? = null,
    val uuid: String,
    val name: String? = null,
    val code: String? = null,
    val library: String? = null,
    val status: String? = null,
    @Json(name = "plan_uuid") val planUuid: String? = null,
    @Json(name = "plan_name") val planName: String? = null,
    @Json(name = "last_inspected_at") val lastInspectedAt: String? = null,
    @Json(name = "next_inspection_at") val nextInspectionAt: String? = null,
    @Json(name = "inspection_status") val inspectionStatus: String? = null,
    @Json(name = "open_tickets_count") val openTicketsCount: Int? = null,
    @Json(name = "is_active") val isActive: Boolean? = null,
    @Json(name = "inspection_frequency") val inspectionFrequency: String? = null,
    @Json(name = "last_inspection_date") val lastInspectionDate: String? = null,
    @Json(name = "next_inspection_date") val nextInspectionDate: String? = null,
) {
    /** Titre : name si non blanc, sinon code, sinon "Élément". */
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: code?.takeIf { it.isNotBlank() } ?: "Élément"
}
