/*
 * Holds customer contact details decoded from JSON; every field is optional.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintInterventionCustomerDto(
    val id: Long? = null,
    val name: String? = null,
    val address: String? = null,
    val zip: String? = null,
    val city: String? = null,
    val phone: String? = null,
    val mobile: String? = null
)
