/*
 * Moshi-mapped undo reply: an undone flag plus an optional journal item.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class JulesUndoDto(
    val undone: Boolean = false,
    val item: JulesJournalItemDto? = null
)
