/*
 * Holds two nullable strings, last and next, decoded from JSON; both default to null.
 */
package com.renmefen.mobile.ui.fleet

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class VehicleTechnical(
    val last: String? = null,
    val next: String? = null,
)
