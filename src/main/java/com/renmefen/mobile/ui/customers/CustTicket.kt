package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A support ticket. */
@JsonClass(generateAdapter = false)
data class CustTicket(
    val id: Long,
    val number: String? = null,
    val subject: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val priority: String? = null,
    @Json(name = "priority_label") val priorityLabel: String? = null,
    val date: String? = null,
)
