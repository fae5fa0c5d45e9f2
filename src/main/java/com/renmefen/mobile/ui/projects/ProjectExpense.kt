/*
 * Holds one project expense decoded from JSON: only id must be present, and every other field
 * falls back to null when its key is missing.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set to false, Moshi generates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class ProjectExpense(
    val id: Long,
    val date: String? = null,
    val description: String? = null,
    @FlexibleDouble val amount: Double? = null,
    @Json(name = "is_billable") val isBillable: Boolean? = null,
    val invoiced: Boolean? = null,
    val type: ProjectExpenseType? = null,
    val user: ProjectUserRef? = null,
    val attachment: ProjectTaskMediaItem? = null
)
