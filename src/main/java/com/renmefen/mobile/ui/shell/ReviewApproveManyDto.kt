/*
 * Moshi-parsed bulk approval reply: per-item results and an approved count.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewApproveManyDto(
    val results: List<ReviewManyResultDto>? = null,
    val approved: Int? = null
)
