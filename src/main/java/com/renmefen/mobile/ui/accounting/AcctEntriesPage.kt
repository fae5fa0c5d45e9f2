/*
 * Holds one page of journal entries, with its paging metadata and a list of journals.
 */
package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.PageMetaDto
import com.squareup.moshi.JsonClass

/**
 * Any key missing from the JSON leaves its field null.
 */
@JsonClass(generateAdapter = false)
data class AcctEntriesPage(
    val items: List<AcctEntry>? = null,
    val meta: PageMetaDto? = null,
    val journals: List<AcctJournal>? = null,
)
