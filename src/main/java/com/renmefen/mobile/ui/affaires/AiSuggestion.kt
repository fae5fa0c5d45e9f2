/*
 * Holds one suggestion or template entry decoded by Moshi; every field has a default.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiSuggestion(
    val icon: String? = null,
    val short: String = "",
    val text: String = "",
    val why: String? = null,
    val context: Boolean? = null,
)
