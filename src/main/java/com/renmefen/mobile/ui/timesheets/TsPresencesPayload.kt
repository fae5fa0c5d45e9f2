/*
 * Wraps a date and its presences; every field, including the enabled flag, is nullable.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsPresencesPayload(
    val enabled: Boolean?,
    val date: String?,
    val presences: List<TsPresence>?,
)
