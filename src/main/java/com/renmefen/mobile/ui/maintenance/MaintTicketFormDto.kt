/*
 * Groups the ticket form payload into elements, contacts and defaults, each nullable and null by
 * default.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintTicketFormDto(
  val elements: List<MaintTicketFormElementDto>? = null,
  val contacts: List<MaintTicketFormContactDto>? = null,
  val defaults: MaintTicketFormDefaultsDto? = null,
)
