/*
 * Moshi model of a contact with a name, role, phone and email; every field is nullable and
 * defaults to null.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketMaintContact(
    val id: Long? = null,
    val uuid: String? = null,
    val name: String? = null,
    val role: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
