/*
 * Carries a proposal's message, operations, questions and warnings, and each of these fields may
 * be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiProposal(
    val message: String? = null,
    val operations: List<AiOperation>? = null,
    val questions: List<String>? = null,
    val warnings: List<String>? = null,
)
