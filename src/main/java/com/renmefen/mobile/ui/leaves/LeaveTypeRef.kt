/*
 * Moshi-mapped leave type. Only id is non-null, and the JSON key is_paid maps to isPaid.
 */
package com.renmefen.mobile.ui.leaves

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class LeaveTypeRef(
    val id: Long,
    val name: String?,
    val color: String? = null,
    @Json(name = "is_paid") val isPaid: Boolean? = null,
    val justification: String? = null,
)
