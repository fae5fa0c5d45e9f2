/*
 * Category reference without items; unlike MatCategory its id is non-null, and JSON is_generic
 * maps to isGeneric.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MatCategoryRef(
    val id: Long,
    val name: String? = null,
    val color: String? = null,
    val nature: String? = null,
    @Json(name = "is_generic") val isGeneric: Boolean? = null,
)
