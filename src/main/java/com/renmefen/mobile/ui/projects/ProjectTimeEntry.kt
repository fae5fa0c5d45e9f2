package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Entrée de la feuille de temps d'un projet. Les champs en snake_case sont mappés via `@Json` ;
 * les champs `@FlexibleDouble` passent par l'adaptateur numérique souple.
 */
@JsonClass(generateAdapter = false)
data class ProjectTimeEntry(
    val id: Long,
    val date: String? = null,
    @FlexibleDouble val hours: Double? = null,
    val description: String? = null,
    @Json(name = "is_billable") val isBillable: Boolean? = null,
    @FlexibleDouble @Json(name = "hourly_rate") val hourlyRate: Double? = null,
    val invoiced: Boolean? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "rejection_note") val rejectionNote: String? = null,
    val user: ProjectUserRef? = null,
    val task: ProjectTimeTaskRef? = null,
    @Json(name = "lot_id") val lotId: Long? = null,
    @Json(name = "milestone_id") val milestoneId: Long? = null,
    @Json(name = "can_submit") val canSubmit: Boolean? = null,
    @Json(name = "can_approve") val canApprove: Boolean? = null,
    @Json(name = "can_edit") val canEdit: Boolean? = null,
    val can: Map<String, Boolean>? = null,
) {
    // Permissions du bloc `can` prioritaires, repli sur les flags top-level.
    val submitAllowed: Boolean get() = can?.get("submit") ?: (canSubmit == true)
    val approveAllowed: Boolean get() = can?.get("approve") ?: (canApprove == true)
    /**
     * With no "reject" key in `can`, rejection follows the approve flag, since there is no
     * top-level reject flag.
     */
    val rejectAllowed: Boolean get() = can?.get("reject") ?: (canApprove == true)
    /**
     * Stays nullable, unlike submit and approve: null when neither `can.edit` nor `can_edit` is
     * present, so callers can tell "unknown" from false.
     */
    val editAllowed: Boolean? get() = can?.get("edit") ?: canEdit
    /**
     * No top-level fallback, so null unless `can` holds a "delete" key.
     */
    val deleteAllowed: Boolean? get() = can?.get("delete")
}
