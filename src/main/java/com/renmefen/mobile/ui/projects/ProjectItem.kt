package com.renmefen.mobile.ui.projects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Item projet (liste & détail). [uuid] obligatoire ; les autres champs, null = inconnu. */
@JsonClass(generateAdapter = false)
data class ProjectItem(
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    val priority: String? = null,
    val progress: Int? = null,
    @Json(name = "customer_name") val customerName: String? = null,
    @Json(name = "customer_uuid") val customerUuid: String? = null,
    @Json(name = "manager_name") val managerName: String? = null,
    @Json(name = "manager_id") val managerId: Long? = null,
    @Json(name = "archived_at") val archivedAt: String? = null,
    @Json(name = "start_date") val startDate: String? = null,
    @Json(name = "end_date") val endDate: String? = null,
    @Json(name = "tasks_count") val tasksCount: Int? = null,
    @Json(name = "lots_count") val lotsCount: Int? = null,
) {
    /** Titre affiché : « code · nom » (parties connues), « Projet » si aucune. */
    val title: String get() = listOfNotNull(code, name).joinToString(" · ").ifEmpty { "Projet" }
}
