/*
 * Moshi model of one ticket row that maps snake_case keys such as status_label onto camelCase
 * fields, with routeKey giving a string identifier.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only can has a default, so the other fields must all be passed. For routeKey, a uuid of "  "
 * with id 42 yields "42", and a null uuid and id yield "".
 */
@JsonClass(generateAdapter = false)
data class TicketItem(
    val uuid: String?,
    val id: Long?,
    val number: String?,
    val subject: String?,
    val status: String?,
    @Json(name = "status_label") val statusLabel: String?,
    val priority: String?,
    @Json(name = "priority_label") val priorityLabel: String?,
    @Json(name = "customer_name") val customerName: String?,
    @Json(name = "assignee_name") val assigneeName: String?,
    @Json(name = "updated_at") val updatedAt: String?,
    val can: TicketCan? = null,
) {
    // Prefers a non-blank uuid, then the numeric id, else an empty string.
    val routeKey: String
        get() = uuid?.takeIf { it.isNotBlank() } ?: id?.toString().orEmpty()
}
