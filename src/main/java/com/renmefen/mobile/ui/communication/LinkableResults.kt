/*
 * Wraps a list of LinkableHit values, and the list may be null.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LinkableResults(
    val results: List<LinkableHit>? = null,
)
