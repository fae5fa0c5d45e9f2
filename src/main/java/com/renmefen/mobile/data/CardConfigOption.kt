/*
 * One selectable value for a card field, with an optional display label.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CardConfigOption(
    val value: String,
    val label: String? = null,
)
