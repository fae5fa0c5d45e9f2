/*
 * One compared line: type, label, and its changes keyed by string.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedCompareDocLine(
    val type: String? = null,
    val label: String? = null,
    val changes: Map<String, GedCompareDocChange>? = null,
)
