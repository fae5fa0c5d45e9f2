/*
 * Holds one inspection element decoded from JSON by Moshi; the @Json names map snake_case keys,
 * and each field defaults to null when absent.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi generates no adapter here, so decoding needs a reflective
 * adapter.
 */
@JsonClass(generateAdapter = false)
data class InspectionElementDto(
    val uuid: String? = null,
    val name: String? = null,
    val code: String? = null,
    @Json(name = "placed_element_id") val placedElementId: Long? = null,
    @Json(name = "plan_uuid") val planUuid: String? = null,
    @Json(name = "plan_name") val planName: String? = null,
)
