/*
 * Wraps user search results in items, a list that may be null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintUserHitsDto(
  val items: List<MaintUserHitDto>? = null,
)
