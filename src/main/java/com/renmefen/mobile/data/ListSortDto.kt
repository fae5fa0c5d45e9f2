/*
 * The key and dir sort fields of a list; either may be absent, leaving null.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ListSortDto(
    val key: String? = null,
    val dir: String? = null
)
