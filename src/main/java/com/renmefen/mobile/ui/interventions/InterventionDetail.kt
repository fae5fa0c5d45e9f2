/*
 * Holds one intervention's full detail as read from JSON through Moshi, covering scheduling,
 * customer, line items, totals, attachments, SLA, signature, billing state, permissions and
 * navigation. Snake_case keys are mapped onto camelCase properties with @Json, while properties
 * without it use their Kotlin name as the key. Every field is nullable, and the later ones default
 * to null, so Kotlin callers may omit them when building an instance. The totals and auto
 * timesheet hours carry the FlexibleDouble annotation alongside their key names.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InterventionDetail(
    val uuid: String,
    val reference: String?,
    val title: String?,
    val status: String?,
    val priority: String?,
    @Json(name = "intervention_date") val date: String?,
    @Json(name = "start_time") val startTime: String?,
    @Json(name = "end_time") val endTime: String?,
    val location: String?,
    val description: String?,
    @Json(name = "work_done") val workDone: String?,
    val observations: String?,
    @Json(name = "customer_uuid") val customerUuid: String?,
    @Json(name = "category_uuid") val categoryUuid: String?,
    val category: String?,
    @Json(name = "assigned_to_name") val assignedToName: String?,
    val customer: InterventionCustomerRef?,
    val items: List<InterventionItemDto>?,
    @FlexibleDouble @Json(name = "total_ht") val totalHt: Double?,
    @FlexibleDouble @Json(name = "total_ttc") val totalTtc: Double?,
    val attachments: List<InterventionAttachmentDto>?,
    @Json(name = "sla_status") val slaStatus: String?,
    @Json(name = "sla_policy") val slaPolicy: InterventionSlaRef?,
    @Json(name = "sla_resolution_deadline") val slaResolutionDeadline: String?,
    @Json(name = "is_signed") val isSigned: Boolean?,
    @Json(name = "signatory_name") val signatoryName: String?,
    @Json(name = "signed_at") val signedAt: String?,
    val signature: InterventionSignatureDto? = null,
    @Json(name = "is_factured") val isFactured: Boolean?,
    @Json(name = "document_uuid") val documentUuid: String?,
    val can: InterventionCan?,
    @Json(name = "category_id") val categoryId: Long? = null,
    @Json(name = "customer_id") val customerId: Long? = null,
    @Json(name = "project_id") val projectId: Long? = null,
    @Json(name = "maintenance_contract_id") val maintenanceContractId: Long? = null,
    @Json(name = "assigned_to") val assignedTo: Long? = null,
    @Json(name = "assigned_to_id") val assignedToId: Long? = null,
    @Json(name = "notes_version") val notesVersion: String? = null,
    @Json(name = "status_version") val statusVersion: String? = null,
    @Json(name = "signature_version") val signatureVersion: String? = null,
    val id: Long? = null,
    val navigation: InterventionNavigationDto? = null,
    @Json(name = "call_phone") val callPhone: String? = null,
    @FlexibleDouble @Json(name = "auto_timesheet_hours") val autoTimesheetHours: Double? = null
)
