/*
 * Moshi-parsed category with its items; every field is nullable and defaults to null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MatCategory(
    val id: Long? = null,
    val name: String? = null,
    val color: String? = null,
    val nature: String? = null,
    val items: List<MatItem>? = null,
)
