/*
 * Wraps a list of history entries; a missing items key decodes as null.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocHistory(
    val items: List<DocHistoryItem>? = null,
)
