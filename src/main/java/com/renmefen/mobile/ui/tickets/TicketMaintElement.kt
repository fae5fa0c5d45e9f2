/*
 * Moshi model of an element with id, uuid, name and code, each nullable and null by default.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketMaintElement(
    val id: Long? = null,
    val uuid: String? = null,
    val name: String? = null,
    val code: String? = null,
)
