/*
 * Models one contact offered by the ticket form, read from JSON through Moshi; only id has no
 * default value.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintTicketFormContactDto(
  val id: Long,
  val uuid: String? = null,
  val name: String? = null,
  val role: String? = null,
  val email: String? = null,
  val phone: String? = null,
  @Json(name = "is_primary") val isPrimary: Boolean? = null,
  val origin: String? = null,
) {
  /**
   * Takes a non-blank name, else a non-blank email, else the fixed text Contact.
   */
  val label: String get() = name?.takeIf { it.isNotBlank() } ?: email?.takeIf { it.isNotBlank() } ?: "Contact"
}
