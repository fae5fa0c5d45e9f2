/*
 * Holds marital status as a code plus a display label, and the dependent-children count, all
 * nullable when missing.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class PiFamily(
    @Json(name = "marital_status") val maritalStatus: String? = null,
    @Json(name = "marital_status_label") val maritalStatusLabel: String? = null,
    @Json(name = "dependent_children") val dependentChildren: Int? = null,
)
