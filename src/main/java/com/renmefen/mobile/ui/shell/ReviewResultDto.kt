/*
 * Single result with a nullable ok flag, status and message, each defaulting to null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewResultDto(
    val ok: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
)
