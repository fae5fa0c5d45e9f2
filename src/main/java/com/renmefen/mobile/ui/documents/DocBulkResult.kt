/*
 * Carries done and not_found counts and an untyped errors list, each null by default.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocBulkResult(
    val done:      Int? = null,
    val errors:    List<Any?>? = null,
    @Json(name = "not_found") val notFound: Int? = null,
)
