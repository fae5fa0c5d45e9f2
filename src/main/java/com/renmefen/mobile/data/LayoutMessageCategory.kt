/*
 * Holds one layout message category; every field except id defaults to null when absent.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LayoutMessageCategory(
    val id: String,
    val label: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val locked: Boolean? = null
)
