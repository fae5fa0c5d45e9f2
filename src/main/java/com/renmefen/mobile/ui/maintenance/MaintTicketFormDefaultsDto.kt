/*
 * Carries optional prefilled values for a new maintenance ticket; the @Json names map snake_case
 * keys such as requester_email and assigned_to onto these fields.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintTicketFormDefaultsDto(
  val subject: String? = null,
  val type: String? = null,
  val priority: String? = null,
  val channel: String? = null,
  @Json(name = "requester_name") val requesterName: String? = null,
  @Json(name = "requester_email") val requesterEmail: String? = null,
  @Json(name = "requester_phone") val requesterPhone: String? = null,
  @Json(name = "assigned_to") val assignedTo: Long? = null,
)
