package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Vorschläge zu einer Anweisung, mit Zählern, Batches und Texten. */
@JsonClass(generateAdapter = false)
data class InstructionReviewsDto(
    val instruction: ReviewsInstructionDto? = null,
    val counts: Map<String, Any?>? = null,
    val batches: List<ReviewBatchDto>? = null,
    val items: List<InstructionReviewDto>? = null,
    val texts: Map<String, Any?>? = null,
)
