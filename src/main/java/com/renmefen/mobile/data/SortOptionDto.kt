/*
 * A sort choice: a required key plus an optional display label.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class SortOptionDto(
    val key: String,
    val label: String? = null,
)
