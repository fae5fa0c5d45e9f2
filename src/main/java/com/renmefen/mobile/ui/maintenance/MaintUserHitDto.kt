/*
 * One user search result: an id plus an optional name and email.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintUserHitDto(
  val id: Long,
  val name: String? = null,
  val email: String? = null,
)
