/*
 * Moshi-read detail section; JSON key section_title fills sectionTitle, and absent keys leave
 * properties null.
 */
package com.renmefen.mobile.ui.map

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MapDetail(
    @Json(name = "section_title") val sectionTitle: String? = null,
    val fields: List<MapField>? = null,
    val groups: List<MapGroup>? = null,
)
