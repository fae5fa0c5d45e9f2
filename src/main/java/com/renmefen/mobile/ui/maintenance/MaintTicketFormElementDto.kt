/*
 * Describes one selectable element from the ticket form payload, read through Moshi.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintTicketFormElementDto(
  val id: Long,
  val uuid: String? = null,
  val name: String? = null,
  val code: String? = null,
  val layer: String? = null,
) {
  /**
   * Takes a non-blank name, else a non-blank code, else the id, so id 42 gives Élément #42.
   */
  val label: String get() = name?.takeIf { it.isNotBlank() } ?: code?.takeIf { it.isNotBlank() } ?: "Élément #$id"
}
