/*
 * Carries platform-specific icon names for one id; the snake_case keys sf_symbol and segoe_name
 * map to camelCase properties.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ServerModuleIcon(
    val id: String? = null,
    @Json(name = "sf_symbol") val sfSymbol: String? = null,
    val material: String? = null,
    val segoe: String? = null,
    @Json(name = "segoe_name") val segoeName: String? = null
)
