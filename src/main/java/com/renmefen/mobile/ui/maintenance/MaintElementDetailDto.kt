/*
 * Carries the full detail of one maintenance element decoded from JSON; @Json maps the snake_case
 * keys, and dates stay unparsed strings.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * generateAdapter = false turns off Moshi codegen for this class; only uuid is non-null, and the
 * fields from status onward default to null.
 */
@JsonClass(generateAdapter = false)
data class MaintElementDetailDto(
    val uuid: String,
    val name: String?,
    val code: String?,
    val library: String?,
    @Json(name = "attribute_groups") val attributeGroups: List<ElementAttrGroupDto>?,
    val status: String? = null,
    val notes: String? = null,
    @Json(name = "installation_date") val installationDate: String? = null,
    @Json(name = "warranty_expiry") val warrantyExpiry: String? = null,
    @Json(name = "last_inspected_at") val lastInspectedAt: String? = null,
    @Json(name = "next_inspection_at") val nextInspectionAt: String? = null,
    @Json(name = "inspection_status") val inspectionStatus: String? = null,
    val can: Map<String, Boolean>? = null,
)
