package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Datos de la instancia resuelta: cliente, URL base y tenant. */
@JsonClass(generateAdapter = false)
data class ResolveData(
    @Json(name = "client_code") val clientCode: String,
    @Json(name = "base_url") val baseUrl: String,
    @Json(name = "tenant_uuid") val tenantUuid: String?,
    @Json(name = "tenant_slug") val tenantSlug: String?,
    @Json(name = "tenant_name") val tenantName: String?,
)
