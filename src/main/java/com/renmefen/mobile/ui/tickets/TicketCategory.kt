/*
 * Describes a ticket category parsed from JSON; only id is required, and the parent, department
 * and default priority fields default to null.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketCategory(
    val id: Long, val name: String? = null,
    @Json(name = "parent_id") val parentId: Long? = null,
    @Json(name = "department_id") val departmentId: Long? = null,
    @Json(name = "default_priority") val defaultPriority: String? = null,
)
