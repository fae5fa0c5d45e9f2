/*
 * Holds the optional ways to open a module, mapping the JSON keys api_route, api_path and
 * deep_link to camelCase properties.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ServerModuleEntryPoint(
    @Json(name = "api_route") val apiRoute: String? = null,
    @Json(name = "api_path") val apiPath: String? = null,
    @Json(name = "deep_link") val deepLink: String? = null
)
