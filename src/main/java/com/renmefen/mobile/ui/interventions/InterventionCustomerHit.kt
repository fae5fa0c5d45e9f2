/*
 * Moshi model of one customer search hit; id is its only non-nullable field.
 */
package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InterventionCustomerHit(
    val id: Long,
    val uuid: String? = null,
    val name: String? = null,
    val email: String? = null,
)
