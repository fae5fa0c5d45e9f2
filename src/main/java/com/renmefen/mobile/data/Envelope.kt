package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/**
 * Response envelope wrapping a payload in `{success, data, message, error}`.
 */
@JsonClass(generateAdapter = false)
data class Envelope<T>(
    val success: Boolean,
    val data: T?,
    val message: String?,
    val error: ApiError?,
)
