/*
 * Wraps one targetType string, written as target_type in JSON.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocConvertBody(@Json(name = "target_type") val targetType: String)
