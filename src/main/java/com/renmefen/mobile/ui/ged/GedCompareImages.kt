/*
 * Three image strings for a compared page: a, b and diff.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCompareImages(
    val a: String? = null,
    val b: String? = null,
    val diff: String? = null,
)
