/*
 * Carries one contact match: required id, name and email, plus optional job title and primary
 * flag.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareContactHit(
    val id: Long,
    val name: String,
    val email: String,
    @Json(name = "job_title") val jobTitle: String? = null,
    @Json(name = "is_primary") val isPrimary: Boolean? = null,
)
