/*
 * Holds the declaration part of AcctGuide; the @Json names map snake_case JSON keys to the
 * camelCase fields.
 */
package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so a missing key leaves that field null.
 */
@JsonClass(generateAdapter = false)
data class AcctGuideDeclaration(
    val period: String? = null,
    val status: String? = null,
    @Json(name = "declared_at") val declaredAt: String? = null,
    @Json(name = "has_pdf") val hasPdf: Boolean? = null,
)
