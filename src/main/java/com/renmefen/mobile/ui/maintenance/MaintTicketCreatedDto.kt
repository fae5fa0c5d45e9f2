/*
 * Describes a created ticket; every field defaults to null when absent from JSON.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintTicketCreatedDto(
    val id: Long? = null,
    val uuid: String? = null,
    val number: String? = null,
    val status: String? = null,
)
