/*
 * Describes one card configuration field read from JSON; name and type are required, every other
 * property is nullable.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CardConfigField(
    val name: String,
    val type: String,
    val label: String? = null,
    val required: Boolean? = null,
    val default: String? = null,
    val options: List<CardConfigOption>? = null,
)
