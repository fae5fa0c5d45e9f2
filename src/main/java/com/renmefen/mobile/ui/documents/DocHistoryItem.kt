package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** A timeline entry: action + who + optional field changes + timestamp. */
@JsonClass(generateAdapter = false)
data class DocHistoryItem(
    val source: String? = null,
    val action: String? = null,
    val label: String? = null,
    val user: String? = null,
    val changes: Any? = null,
    val at: String? = null,
)
