/*
 * Header of one compared document; typeLabel is read from the JSON key type_label.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCompareDocHead(
    val number: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
)
