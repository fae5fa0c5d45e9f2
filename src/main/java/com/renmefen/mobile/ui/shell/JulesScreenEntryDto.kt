/*
 * Moshi model of one screen entry; apiRoute maps to the JSON key api_route, and every property has
 * a default.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class JulesScreenEntryDto(
    val screen: String = "",
    val path: String = "",
    val params: List<String>? = null,
    @Json(name = "api_route") val apiRoute: String? = null,
)
