/*
 * Holds one maintenance plan as read from JSON. Moshi maps the snake_case keys onto the fields,
 * and FlexibleDouble reads each coordinate from either a string or a number. Only uuid is
 * non-null, so the two computed properties build display text from whatever parts are present.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ─── Wire models ──────────────
// `latitude/longitude` : on tolère string/number via FlexibleDouble.

@JsonClass(generateAdapter = false)
data class PlanDto(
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
    @FlexibleDouble val latitude: Double? = null,
    @FlexibleDouble val longitude: Double? = null,
    /** Droits contextuels `can.*` du plan. */
    val can: PlanCanDto? = null,
    @Json(name = "can_edit") val canEdit: Boolean? = null,
) {
    /**
     * Falls back to "Plan" when name is null, empty or only whitespace, so a name of "  " gives
     * "Plan".
     */
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: "Plan"

    /** Site › bâtiment › étage (parties vides ignorées), ou `null` si rien. */
    val location: String?
        get() = listOf(site, building, floor)
            .mapNotNull { it?.takeIf { s -> s.isNotBlank() } }
            .joinToString(" › ").ifEmpty { null }
}
