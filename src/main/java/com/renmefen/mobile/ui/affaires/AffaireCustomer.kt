/*
 * Moshi JSON model of a customer's contact details, where every field is nullable and uuid
 * defaults to null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireCustomer(
    val name: String?,
    val phone: String?,
    val email: String?,
    val uuid: String? = null,
)
