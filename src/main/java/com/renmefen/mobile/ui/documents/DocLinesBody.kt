/*
 * Request body for saving document lines, with an optional `expected_updated_at` value.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocLinesBody(val lines: List<DocLineInput>, @Json(name = "expected_updated_at") val expectedUpdatedAt: String? = null)
