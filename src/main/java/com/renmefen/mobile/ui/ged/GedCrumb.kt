/*
 * One breadcrumb entry with an id and a name, whose is_global JSON key may be null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCrumb(
    val id: Long,
    val name: String,
    @Json(name = "is_global") val isGlobal: Boolean?
)
