package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** L’état du rattrapage : lots, décisions et textes. */
@JsonClass(generateAdapter = false)
data class ReviewsOverviewDto(
    val batches: List<ReviewBatchDto>? = null,
    val decisions: List<ReviewDecisionDto>? = null,
    val texts: Map<String, Any>? = null,
)
