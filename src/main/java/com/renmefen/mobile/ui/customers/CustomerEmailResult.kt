/*
 * Holds a success flag and a sent count parsed from JSON.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

/**
 * Both fields default to null when the JSON omits them.
 */
@JsonClass(generateAdapter = false)
data class CustomerEmailResult(
    val success: Boolean? = null,
    val sent: Int? = null,
)
