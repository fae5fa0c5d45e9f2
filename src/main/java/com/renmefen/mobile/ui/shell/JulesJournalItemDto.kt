/*
 * One journal line: its action, label, outcome, optional link and undo state, with three
 * snake_case JSON keys mapped to properties.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class JulesJournalItemDto(
    val id: Long = 0,
    val action: String? = null,
    val label: String = "",
    val summary: String? = null,
    val ok: Boolean? = null,
    val at: String? = null,
    val open: AiOpenLinkDto? = null,
    val undoable: Boolean = false,
    @Json(name = "undo_label") val undoLabel: String? = null,
    @Json(name = "undone_at") val undoneAt: String? = null,
    @Json(name = "undo_message") val undoMessage: String? = null,
) {
    /**
     * An item counts as undone whenever undoneAt is non-null, whatever undoable says.
     */
    val isUndone: Boolean get() = undoneAt != null
}
