/*
 * Moshi shape of one changed field with its before and after strings.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewDiffDto(
    val `object`: String? = null,
    val field: String? = null,
    val before: String? = null,
    val after: String? = null,
    val kind: String? = null,
    @Json(name = "kind_label") val kindLabel: String? = null,
    val url: String? = null
)
