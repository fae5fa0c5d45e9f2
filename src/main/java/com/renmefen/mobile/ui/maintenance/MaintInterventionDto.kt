/*
 * Moshi model of one maintenance intervention as it arrives as JSON, combining schedule, customer,
 * location, signature and contract data in one flat object plus nested objects and an item list.
 * Every property is nullable and defaults to null, so any absent key decodes to null rather than
 * failing. Dates and times stay raw strings, and the two coordinates go through the FlexibleDouble
 * qualifier's adapter.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.renmefen.mobile.ui.interventions.InterventionSignatureDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintInterventionDto(
    val uuid: String? = null,
    val reference: String? = null,
    val title: String? = null,
    val status: String? = null,
    val priority: String? = null,
    @Json(name = "intervention_date") val interventionDate: String? = null,
    @Json(name = "start_time") val startTime: String? = null,
    @Json(name = "end_time") val endTime: String? = null,
    val location: String? = null,
    @Json(name = "customer_name") val customerName: String? = null,
    @Json(name = "customer_address") val customerAddress: String? = null,
    @Json(name = "customer_phone") val customerPhone: String? = null,
    @Json(name = "assigned_to") val assignedTo: String? = null,
    @Json(name = "sla_status") val slaStatus: String? = null,
    @Json(name = "is_signed") val isSigned: Boolean? = null,
    @FlexibleDouble val latitude: Double? = null,
    @FlexibleDouble val longitude: Double? = null,
    @Json(name = "work_done") val workDone: String? = null,
    val observations: String? = null,
    val customer: MaintInterventionCustomerDto? = null,
    val items: List<MaintInterventionItemDto>? = null,
    @Json(name = "signatory_name") val signatoryName: String? = null,
    @Json(name = "signatory_function") val signatoryFunction: String? = null,
    @Json(name = "signed_at") val signedAt: String? = null,
    val signature: InterventionSignatureDto? = null,
    @Json(name = "maintenance_contract") val maintenanceContract: MaintContractRefDto? = null,
)
