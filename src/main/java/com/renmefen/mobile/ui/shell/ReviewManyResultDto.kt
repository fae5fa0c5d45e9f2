/*
 * Result entry keyed by uuid; ok, status and message are nullable and default to null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewManyResultDto(
    val uuid: String? = null,
    val ok: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
)
