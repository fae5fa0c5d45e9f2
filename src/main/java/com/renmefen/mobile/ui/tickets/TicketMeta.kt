/*
 * Holds the option lists a ticket screen can draw on, read from JSON.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

/**
 * Status, priority, type and channel share the generic TicketOption shape, and can maps string
 * keys to booleans.
 */
@JsonClass(generateAdapter = false)
data class TicketMeta(
    val departments: List<TicketDepartment>? = null,
    val categories: List<TicketCategory>? = null,
    val slas: List<TicketSlaOption>? = null,
    val statuses: List<TicketOption>? = null,
    val priorities: List<TicketOption>? = null,
    val types: List<TicketOption>? = null,
    val channels: List<TicketOption>? = null,
    val can: Map<String, Boolean>? = null,
)
