package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Error body: `{success, error, error_code}`.
 */
@JsonClass(generateAdapter = false)
data class ErrorEnvelope(
    val success: Boolean?,
    val error: ApiError?,
    @Json(name = "error_code") val errorCode: String? = null,
)
