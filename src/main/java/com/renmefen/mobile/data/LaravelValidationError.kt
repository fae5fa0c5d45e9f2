/*
 * Holds a validation error body: optional message plus per-field lists of error messages.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LaravelValidationError(
    val message: String?,
    val errors: Map<String, List<String>>?,
)
