package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Reference to a journal line by [id], with whether it can be undone. */
@JsonClass(generateAdapter = false)
data class JulesJournalRefDto(
    val id: Long = 0,
    val undoable: Boolean = false,
)
