/*
 * Holds one support ticket's full detail as parsed from JSON, with snake_case keys mapped to
 * camelCase properties through @Json names. Every property is nullable, so a null value is
 * accepted for any field. Tags are kept in whatever shape they arrive in and are normalized each
 * time the tags property is read.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi's code generator makes no adapter for this class, so parsing
 * relies on the adapter the Moshi instance supplies. Tags are typed Any because the key may not
 * hold a list; for example, ["vip", " ", 3, null] reads back as ["vip", "3"].
 */
@JsonClass(generateAdapter = false)
data class TicketDetail(
    val id: Long?,
    val number: String?,
    val subject: String?,
    val description: String?,
    val status: String?,
    @Json(name = "status_label") val statusLabel: String?,
    val priority: String?,
    @Json(name = "priority_label") val priorityLabel: String?,
    val type: String?,
    val channel: String?,
    val department: String?,
    val category: String?,
    val customer: TicketCustomer?,
    @Json(name = "assignee_name") val assigneeName: String?,
    @Json(name = "created_at") val createdAt: String?,
    val messages: List<TicketMessage>?,
    val uuid: String? = null,
    val assignee: TicketUserRef? = null,
    @Json(name = "department_id") val departmentId: Long? = null,
    @Json(name = "category_id") val categoryId: Long? = null,
    val sla: TicketSlaRef? = null,
    @Json(name = "first_response_due_at") val firstResponseDueAt: String? = null,
    @Json(name = "first_response_at") val firstResponseAt: String? = null,
    @Json(name = "resolution_due_at") val resolutionDueAt: String? = null,
    @Json(name = "resolved_at") val resolvedAt: String? = null,
    @Json(name = "closed_at") val closedAt: String? = null,
    @Json(name = "sla_breached") val slaBreached: Boolean? = null,
    @Json(name = "tags") val tagsRaw: Any? = null,
    val satisfaction: TicketSatisfaction? = null,
    val requester: TicketRequester? = null,
    val history: List<TicketHistoryEntry>? = null,
    val can: TicketCan? = null,
    @Json(name = "contact_id") val contactId: Long? = null,
    val maintenance: TicketMaintenance? = null,
    @Json(name = "reply_email") val replyEmail: TicketReplyEmail? = null,
) {
    /** Tags normalizados a List<String>; si tagsRaw no es una lista, queda vacía. */
    val tags: List<String> get() = (tagsRaw as? List<*>)?.mapNotNull { it?.toString()?.trim()?.takeIf { t -> t.isNotBlank() } } ?: emptyList()
}
