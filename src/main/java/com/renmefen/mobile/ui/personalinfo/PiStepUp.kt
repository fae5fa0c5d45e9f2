/*
 * Reads bank_required and minutes from JSON; either is null when its key is absent.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class PiStepUp(
    @Json(name = "bank_required") val bankRequired: Boolean? = null,
    val minutes: Int? = null,
)
