/*
 * One journal as a date, a title and a list of items, each possibly null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class JulesJournalDto(
    val date: String? = null,
    val title: String? = null,
    val items: List<JulesJournalItemDto>? = null,
)
