/*
 * Describes one plan parsed by Moshi from JSON, with snake_case keys mapped through @Json, nested
 * child plans, elements and permission flags, and coordinates marked FlexibleDouble. Two computed
 * properties turn the raw strings into display text: title falls back to "Plan", and location
 * joins only the non-blank site, building and floor parts.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only uuid is non-null. As an example of location, site "A", a blank building and floor "2" give
 * "A › 2", while three blank or null parts give null rather than an empty string.
 */
@JsonClass(generateAdapter = false)
data class PlanDetailDto(
    val uuid: String,
    val name: String?,
    val level: Int?,
    @Json(name = "base_type") val baseType: String?,
    val site: String?,
    val building: String?,
    val floor: String?,
    @Json(name = "elements_count") val elementsCount: Int?,
    @Json(name = "thumbnail_url") val thumbnailUrl: String?,
    @Json(name = "viewer_url") val viewerUrl: String?,
    @Json(name = "contract_uuid") val contractUuid: String?,
    @Json(name = "read_only") val readOnly: Boolean?,
    val description: String?,
    val children: List<PlanChildDto>?,
    val elements: List<PlanElementDto>?,
    @FlexibleDouble val latitude: Double? = null,
    @FlexibleDouble val longitude: Double? = null,
    // Per-plan add / move / rename / delete permissions.
    val can: PlanCanDto? = null,
    @Json(name = "can_edit") val canEdit: Boolean? = null,
) {
    /** Name, or "Plan" when the name is missing or blank. */
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: "Plan"
    /** site › building › floor breadcrumb, or null when all parts are blank. */
    val location: String?
        get() = listOfNotNull(
            site?.takeIf { it.isNotBlank() },
            building?.takeIf { it.isNotBlank() },
            floor?.takeIf { it.isNotBlank() },
        ).takeIf { it.isNotEmpty() }?.joinToString(" › ")
}
