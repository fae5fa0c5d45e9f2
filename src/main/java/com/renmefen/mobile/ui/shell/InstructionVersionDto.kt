/*
 * Holds one saved instruction version parsed from JSON. changed_by is typed Any?, so it accepts
 * any JSON shape.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InstructionVersionDto(
    val version: Int? = null,
    val title: String? = null,
    val instruction: String? = null,
    @Json(name = "changed_by") val changedBy: Any? = null,
    @Json(name = "created_at") val createdAt: String? = null,
)
