package com.renmefen.mobile.ui.shell

/** Ergebnis einer Aktion – `review` kann null bleiben. */
data class ReviewOutcome(
    val review: InstructionReviewDto?,
    val ok: Boolean,
    val message: String?,
)
