/*
 * Holds a link URL and its label; either may be null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiOpenLinkDto(
    val url: String? = null,
    val label: String? = null,
)
