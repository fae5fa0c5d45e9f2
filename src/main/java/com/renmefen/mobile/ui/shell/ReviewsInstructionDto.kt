/*
 * Instruction reference by uuid, title and version; the JSON key apply_since maps to applySince,
 * and all fields are null by default.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewsInstructionDto(
    val uuid: String? = null,
    val title: String? = null,
    val version: Int? = null,
    @Json(name = "apply_since") val applySince: String? = null,
)
