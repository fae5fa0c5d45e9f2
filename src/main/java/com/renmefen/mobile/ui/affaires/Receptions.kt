/*
 * Decodes a reception list next to a can map of boolean flags, both nullable.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class Receptions(
    val receptions: List<Reception>? = null,
    val can: Map<String, Boolean>? = null,
)
