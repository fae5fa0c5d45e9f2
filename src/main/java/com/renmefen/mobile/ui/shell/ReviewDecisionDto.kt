/*
 * Moshi shape of one review decision: who decided, when, the resulting status and an optional
 * note.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewDecisionDto(
    val uuid: String? = null,
    val instruction: InstructionRefDto? = null,
    val mail: ReviewMailDto? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @Json(name = "decided_by") val decidedBy: InstructionUserDto? = null,
    @Json(name = "decided_at") val decidedAt: String? = null,
    val note: String? = null
)
