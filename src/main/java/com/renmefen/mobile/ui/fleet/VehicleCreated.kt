/*
 * Moshi model of the create response; FleetRepository.create returns its uuid.
 */
package com.renmefen.mobile.ui.fleet

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class VehicleCreated(val uuid: String)
