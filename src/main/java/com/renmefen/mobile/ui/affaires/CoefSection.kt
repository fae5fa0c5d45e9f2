/*
 * Decodes one nature-keyed section of the coefficient view; every field except nature may be
 * absent and then stays null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CoefSection(
    val nature: String,
    val label: String? = null,
    val posts: List<CoefPost>? = null,
    val cost: Double? = null,
    val sell: Double? = null,
    val coef: Double? = null,
    val hours: Double? = null,
)
