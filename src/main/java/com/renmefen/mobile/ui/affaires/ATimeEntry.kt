/*
 * A time entry mapped from JSON, whose computed flags decide which actions are offered. Each flag
 * reads its key in `can` first; apart from submit, it otherwise falls back to can_approve or
 * can_edit, plus status.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ATimeEntry(
    val id: Long,
    val user: ATimeUser? = null,
    val date: String? = null,
    @FlexibleDouble val hours: Double? = null,
    val description: String? = null,
    @Json(name = "is_billable") val isBillable: Boolean? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val invoiced: Boolean? = null,
    @Json(name = "rejection_note") val rejectionNote: String? = null,
    @Json(name = "can_approve") val canApprove: Boolean? = null,
    @Json(name = "can_edit") val canEdit: Boolean? = null,
    val can: Map<String, Boolean>? = null,
) {
    // Le champ `can` de l'API prime quand présent. Soumettre n'a pas de repli :
    // sans `can`, la soumission est refusée.
    val submitAllowed: Boolean
        get() = can?.get("submit") == true
    /**
     * A `can` map without an "approve" key also falls back. For example, canApprove true with
     * status "draft" gives false.
     */
    val approveAllowed: Boolean
        get() = can?.get("approve") ?: (canApprove == true && status == "submitted")
    /**
     * Unlike approval, any status except "rejected" qualifies, so a "submitted" entry can be
     * either approved or rejected.
     */
    val rejectAllowed: Boolean
        get() = can?.get("reject") ?: (canApprove == true && status != "rejected")
    val editAllowed: Boolean
        get() = can?.get("edit") ?: (canEdit == true)
}
