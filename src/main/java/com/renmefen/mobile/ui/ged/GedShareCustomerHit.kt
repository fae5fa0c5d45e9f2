/*
 * Describes a customer match; only id and name are required, and contacts nests GedShareContactHit
 * entries.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareCustomerHit(
    val id: Long,
    val uuid: String? = null,
    val name: String,
    val email: String? = null,
    val code: String? = null,
    val contacts: List<GedShareContactHit>? = null,
)
