package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TodoTotalDto(
    // Le badge affiche inbox_total s'il est présent, sinon total.
    val total: Int? = null,
    @Json(name = "inbox_total") val inboxTotal: Int? = null,
) {
    /**
     * inbox_total 0 still beats total 5; neither present gives 0.
     */
    val badgeTotal: Int get() = inboxTotal ?: total ?: 0
}
