/*
 * Groups a suggestion list with an enabled flag and a week_start string; every field may be null.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsSuggestionsPayload(
    val enabled: Boolean?,
    @Json(name = "week_start") val weekStart: String?,
    val suggestions: List<TsSuggestion>?,
)
