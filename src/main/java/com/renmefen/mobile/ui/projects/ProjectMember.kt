/*
 * Holds one project member decoded by Moshi; user_id and hourly_rate map to camelCase names.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * All fields default to null.
 */
@JsonClass(generateAdapter = false)
data class ProjectMember(
    val id: Long? = null,
    @Json(name = "user_id") val userId: Long? = null,
    val name: String? = null,
    val email: String? = null,
    val role: String? = null,
    @FlexibleDouble @Json(name = "hourly_rate") val hourlyRate: Double? = null
)
