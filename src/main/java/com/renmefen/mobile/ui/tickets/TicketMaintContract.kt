/*
 * Moshi model of a contract with uuid, reference, name and site, each defaulting to null.
 */
package com.renmefen.mobile.ui.tickets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TicketMaintContract(
    val uuid: String? = null,
    val reference: String? = null,
    val name: String? = null,
    val site: String? = null,
)
