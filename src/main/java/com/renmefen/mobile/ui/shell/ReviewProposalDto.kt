/*
 * Proposed action with label, detail and problem text, each nullable and null by default.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewProposalDto(
    val action: String? = null,
    val label: String? = null,
    val detail: String? = null,
    val problem: String? = null,
)
