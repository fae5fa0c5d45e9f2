/*
 * One user search hit; only id is required when parsing.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AUserHit(
    val id: Long,
    val name: String? = null,
    val email: String? = null,
    val text: String? = null,
)
