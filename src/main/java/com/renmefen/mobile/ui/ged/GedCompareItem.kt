/*
 * Compared item with index defaulting to 0 and optional name and version.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCompareItem(
    val index: Int = 0,
    val name: String? = null,
    val version: Int? = null,
)
