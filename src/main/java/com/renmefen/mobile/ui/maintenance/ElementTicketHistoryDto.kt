/*
 * One entry in a ticket's history list, holding the event type, its texts, the acting user and its
 * creation time, all optional.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ElementTicketHistoryDto(
  @Json(name = "event_type") val eventType: String? = null,
  val description: String? = null,
  val comment: String? = null,
  val user: MaintUserRefDto? = null,
  @Json(name = "created_at") val createdAt: String? = null,
)
