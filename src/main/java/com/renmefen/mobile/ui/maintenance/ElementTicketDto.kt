/*
 * Describes one maintenance ticket as it arrives in JSON, mapping the snake_case keys onto
 * camelCase properties and nesting user, element, history and permission objects. Every property
 * except id is nullable with a null default, so a key missing from the payload leaves its field
 * null.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi's codegen creates no adapter for this class, so the Moshi
 * instance must supply one. Because id alone has no default, a payload without it cannot build the
 * object.
 */
@JsonClass(generateAdapter = false)
data class ElementTicketDto(
  val id: Long,
  val uuid: String? = null,
  @Json(name = "ticket_number") val ticketNumber: String? = null,
  val title: String? = null,
  val type: String? = null,
  @Json(name = "type_label") val typeLabel: String? = null,
  val priority: String? = null,
  @Json(name = "priority_label") val priorityLabel: String? = null,
  val status: String? = null,
  @Json(name = "status_label") val statusLabel: String? = null,
  @Json(name = "is_overdue") val isOverdue: Boolean? = null,
  @Json(name = "due_date") val dueDate: String? = null,
  @Json(name = "reported_at") val reportedAt: String? = null,
  @Json(name = "resolved_at") val resolvedAt: String? = null,
  val assignee: MaintUserRefDto? = null,
  @Json(name = "reported_by") val reportedBy: MaintUserRefDto? = null,
  val element: MaintElementRefDto? = null,
  val description: String? = null,
  @FlexibleDouble @Json(name = "estimated_cost") val estimatedCost: Double? = null,
  @FlexibleDouble @Json(name = "actual_cost") val actualCost: Double? = null,
  @Json(name = "estimated_duration") val estimatedDuration: Int? = null,
  @Json(name = "closed_at") val closedAt: String? = null,
  val history: List<ElementTicketHistoryDto>? = null,
  val can: ElementTicketCanDto? = null,
)
