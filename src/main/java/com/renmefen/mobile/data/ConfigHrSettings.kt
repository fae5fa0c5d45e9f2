package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Remote config hr controls:
 *   leave_reject_reason_required, leave_balances_visible (both optional).
 */
@JsonClass(generateAdapter = false)
data class ConfigHrSettings(
    @Json(name = "leave_reject_reason_required") val leaveRejectReasonRequired: Boolean? = null,
    @Json(name = "leave_balances_visible") val leaveBalancesVisible: Boolean? = null,
)
