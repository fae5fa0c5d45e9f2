/*
 * Holds one per-index result entry: success, skip and undo flags plus their messages. Every field
 * defaults to null when its JSON key is missing.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiAppliedResult(
    val index: Int? = null,
    val ok: Boolean? = null,
    val skipped: Boolean? = null,
    val message: String? = null,
    val undone: Boolean? = null,
    @Json(name = "undo_message") val undoMessage: String? = null,
)
