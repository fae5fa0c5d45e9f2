package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Obligation d'une affaire. Sans adaptateur généré (no-codegen). */
@JsonClass(generateAdapter = false)
data class AffaireObligation(
    val id: Long,
    val label: String? = null,
    @Json(name = "requires_proof") val requiresProof: Boolean? = null,
    @Json(name = "is_done") val isDone: Boolean? = null,
    @Json(name = "is_overdue") val isOverdue: Boolean? = null,
    @Json(name = "due_date") val dueDate: String? = null,
    @Json(name = "proof_note") val proofNote: String? = null,
    @Json(name = "proof_type") val proofType: String? = null,
    @Json(name = "proof_media_uuid") val proofMediaUuid: String? = null,
    val assignee: String? = null,
    @Json(name = "done_at") val doneAt: String? = null,
)
