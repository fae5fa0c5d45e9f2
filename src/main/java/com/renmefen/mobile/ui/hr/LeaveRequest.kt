/*
 * Describes one leave request decoded from JSON, with snake_case keys mapped by @Json. Approve and
 * reject availability comes from passing the decoded can flag and a local fallback to
 * CanRule.resolve.
 */
package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.data.FlexibleDouble
import com.renmefen.mobile.ui.components.CanRule
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LeaveRequest(
    val id: Long,
    val type: String? = null,
    val color: String? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "end_date") val endDate: String? = null,
    @FlexibleDouble val days: Double? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val can: LeaveCan? = null
) {
    /**
     * The fallback is true only when status is exactly "pending" and localDecide is true;
     * CanRule.resolve decides how it combines with can?.approve.
     */
    fun canApprove(localDecide: Boolean) =
        CanRule.resolve(can?.approve, status == "pending" && localDecide)
    fun canReject(localDecide: Boolean) =
        CanRule.resolve(can?.reject, status == "pending" && localDecide)
}
