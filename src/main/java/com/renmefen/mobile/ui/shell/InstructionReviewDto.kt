package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Ein Vorschlag. */
@JsonClass(generateAdapter = false)
data class InstructionReviewDto(
    val uuid: String = "",
    val batch: String? = null,
    @Json(name = "instruction_version") val instructionVersion: Int? = null,
    val mail: ReviewMailDto? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val summary: String? = null,
    @Json(name = "diff_count") val diffCount: Int? = null,
    @Json(name = "has_problem") val hasProblem: Boolean? = null,
    @Json(name = "has_remove") val hasRemove: Boolean? = null,
    val selectable: Boolean? = null,
    val recalculated: Boolean? = null,
    @Json(name = "decided_at") val decidedAt: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val before: ReviewBeforeDto? = null,
    val proposal: List<ReviewProposalDto>? = null,
    val diff: List<ReviewDiffDto>? = null,
    @Json(name = "decided_by") val decidedBy: InstructionUserDto? = null,
    @Json(name = "decision_note") val decisionNote: String? = null,
    @Json(name = "applied_result") val appliedResult: Map<String, Any?>? = null,
    val result: ReviewResultDto? = null,
)
