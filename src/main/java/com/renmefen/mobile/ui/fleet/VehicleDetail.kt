/*
 * Moshi model of one vehicle as returned by FleetRepository.show. Only uuid is required, and every
 * other field is null when absent. @Json maps the snake_case keys fuel_type, vehicle_type and
 * current_assignment. Nested objects hold assignment, insurance, technical, position and
 * maintenance data.
 */
package com.renmefen.mobile.ui.fleet

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class VehicleDetail(
    val uuid: String,
    val registration: String? = null,
    val brand: String? = null,
    val model: String? = null,
    val vin: String? = null,
    val year: Int? = null,
    val color: String? = null,
    @Json(name="fuel_type") val fuelType: String? = null,
    @Json(name="vehicle_type") val vehicleType: String? = null,
    val status: String? = null,
    val odometer: Long? = null,
    val ownership: String? = null,
    @Json(name="current_assignment") val currentAssignment: VehicleAssignment? = null,
    val insurance: VehicleInsurance? = null,
    val technical: VehicleTechnical? = null,
    val position: VehiclePosition? = null,
    val maintenances: List<VehicleMaintenance>? = null,
    val notes: String? = null,
    val can: Map<String, Boolean>? = null
)
