/*
 * Holds one server error's code, message, optional field details, and a finer code read from
 * error_code.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ApiError(
    val code: String?,
    val message: String?,
    val fields: Any? = null,
    /** Code d’erreur fin, null si absent. */
    @Json(name = "error_code") val errorCode: String? = null,
)
