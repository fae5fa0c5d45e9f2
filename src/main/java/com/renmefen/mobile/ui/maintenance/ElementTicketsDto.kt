/*
 * Wraps a list of tickets with a list-level permissions object, and either of them may be absent.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ElementTicketsDto(
  val items: List<ElementTicketDto>? = null,
  val can: ElementTicketCanDto? = null,
)
