package com.renmefen.mobile.ui.fleet

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Assurance du véhicule. `expiryDate` est la valeur brute du serveur.
 */
@JsonClass(generateAdapter = false)
data class VehicleInsurance(
  val company: String? = null,
  val policy: String? = null,
  @Json(name = "expiry_date") val expiryDate: String? = null,
)
