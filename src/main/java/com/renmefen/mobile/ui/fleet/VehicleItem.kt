/*
 * Describes one vehicle row decoded from JSON, mapping snake_case keys such as brand_model to
 * camelCase properties.
 */
package com.renmefen.mobile.ui.fleet

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only uuid has neither a nullable type nor a default; every other field defaults to null when its
 * key is absent.
 */
@JsonClass(generateAdapter = false)
data class VehicleItem(
    val uuid: String,
    val registration: String? = null,
    @Json(name = "brand_model") val brandModel: String? = null,
    val status: String? = null,
    @Json(name = "fuel_type") val fuelType: String? = null,
    val odometer: Long? = null,
    @Json(name = "next_control") val nextControl: String? = null,
    @Json(name = "last_address") val lastAddress: String? = null,
)
