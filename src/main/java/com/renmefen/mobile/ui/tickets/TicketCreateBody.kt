package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Body för att skapa ett ärende. */
@JsonClass(generateAdapter = false)
data class TicketCreateBody(
    val subject: String?,
    val description: String?,
    val priority: String? = null,
    val type: String? = null,
    @Json(name = "customer_id") val customerId: Long? = null,
    @Json(name = "department_id") val departmentId: Long? = null,
    @Json(name = "category_id") val categoryId: Long? = null,
    @Json(name = "contact_id") val contactId: Long? = null,
    @Json(name = "requester_name") val requesterName: String? = null,
    @Json(name = "requester_email") val requesterEmail: String? = null,
    @Json(name = "requester_phone") val requesterPhone: String? = null,
)
