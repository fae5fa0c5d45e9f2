/*
 * Moshi shape of a review batch; absent keys leave fields null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewBatchDto(
    val batch: String? = null,
    @Json(name = "started_at") val startedAt: String? = null,
    val total: Int? = null,
    val instruction: InstructionRefDto? = null,
    val counts: Map<String, Any>? = null
)
