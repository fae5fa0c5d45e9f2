/*
 * Holds one project's full record as decoded from JSON by Moshi, with its customer, team, lots,
 * milestones, tasks, linked documents and per-action boolean flags in can. Only uuid is required,
 * so any absent key leaves its field null rather than failing the decode.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.renmefen.mobile.ui.ged.EntityGedRef
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectDetail(
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val description: String? = null,
    val status: String? = null,
    val priority: String? = null,
    val progress: Int? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "end_date") val endDate: String? = null,
    @FlexibleDouble val budget: Double? = null,
    @Json(name = "contract_amount") @FlexibleDouble val contractAmount: Double? = null,
    val currency: String? = null,
    val customer: ProjectCustomer? = null,
    val manager: ProjectManager? = null,
    val members: List<ProjectMember>? = null,
    val lots: List<ProjectLot>? = null,
    val milestones: List<ProjectMilestone>? = null,
    val tasks: List<ProjectTask>? = null,
    val counts: ProjectCounts? = null,
    val ged: EntityGedRef? = null,
    @Json(name = "archived_at") val archivedAt: String? = null,
    val can: Map<String, Boolean>? = null,
    @Json(name = "financials_visible") val financialsVisible: Boolean? = null,
    val documents: List<ProjectLinkedDocument>? = null,
) {
    /**
     * True only when archived_at holds visible text: null, "" and "  " all give false.
     */
    val isArchived: Boolean get() = !archivedAt.isNullOrBlank()
}
