/*
 * Carries a reschedule result; JSON key scheduled_date maps to scheduledDate, absent fields stay
 * null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintRescheduleDto(
    val uuid: String? = null,
    @Json(name = "scheduled_date") val scheduledDate: String? = null,
    val status: String? = null,
)
