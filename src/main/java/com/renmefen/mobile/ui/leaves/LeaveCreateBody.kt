/*
 * Request body for creating a leave, serialized by Moshi with snake_case JSON keys; reason
 * defaults to null.
 */
package com.renmefen.mobile.ui.leaves

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LeaveCreateBody(
    @Json(name = "leave_type_id") val leaveTypeId: Long?,
    @Json(name = "start_date") val startDate: String?,
    @Json(name = "end_date") val endDate: String?,
    val reason: String? = null,
)
