/*
 * Holds a postal address with every part nullable, and maps postal_code from snake_case JSON.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class PiAddress(
    val street: String? = null,
    @Json(name = "postal_code") val postalCode: String? = null,
    val city: String? = null,
    val country: String? = null,
)
