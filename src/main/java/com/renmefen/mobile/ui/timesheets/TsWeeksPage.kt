/*
 * Wraps one page of week summaries, with paging metadata that may be null.
 */
package com.renmefen.mobile.ui.timesheets

import com.renmefen.mobile.data.PageMetaDto
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsWeeksPage(
    val items: List<TsWeekSummary>,
    val meta: PageMetaDto?,
)
