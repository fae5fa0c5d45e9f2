/*
 * Holds passage events, overdue events and a scope; only passages has no null default.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintPassagesDto(
    val passages: List<PassageEventDto>?,
    val overdue: List<PassageEventDto>? = null,
    val scope: String? = null,
)
