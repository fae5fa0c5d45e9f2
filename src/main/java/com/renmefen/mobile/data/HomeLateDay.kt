/*
 * Pairs a required date string with a label that may be null.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class HomeLateDay(
    val date: String,
    val label: String?,
)
