/*
 * Holds a single-request reply: the AiRequestDto, its parent request and a message. Each one is
 * null when omitted.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiItemResponse(
    val item: AiRequestDto? = null,
    /** Demande parente. */
    val parent: AiRequestDto? = null,
    val message: String? = null,
)
