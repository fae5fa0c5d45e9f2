/*
 * Moshi model of a vehicle's driver assignment; every field is optional.
 */
package com.renmefen.mobile.ui.fleet

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class VehicleAssignment(val driver: String? = null, val since: String? = null, val primary: Boolean? = null)
