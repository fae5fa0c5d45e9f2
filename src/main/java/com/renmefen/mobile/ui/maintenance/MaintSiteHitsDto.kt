/*
 * Wraps site search hits; a missing items key leaves items null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintSiteHitsDto(
    val items: List<MaintSiteHitDto>? = null,
)
