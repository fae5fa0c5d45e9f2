/*
 * Holds one layout card parsed by Moshi; only id is required, and the config_schema key maps to
 * configSchema.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LayoutCard(
    val id: String,
    val label: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val configurable: Boolean? = null,
    @Json(name = "config_schema") val configSchema: List<CardConfigField>? = null
)
