/*
 * Moshi model whose four nullable fields each default to null when omitted.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareEmailResult(
    val attached: Int? = null,
    val linked: Boolean? = null,
    val url: String? = null,
    val to: List<String>? = null,
)
