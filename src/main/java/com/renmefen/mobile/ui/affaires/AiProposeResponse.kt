/*
 * Pairs a nullable pending flag with an optional request record.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiProposeResponse(
    val pending: Boolean? = null,
    val item: AiRequestDto? = null,
)
