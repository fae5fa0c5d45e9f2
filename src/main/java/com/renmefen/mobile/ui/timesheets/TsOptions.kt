/*
 * Timesheet options payload: entry types and projects are always present, while rules may be null
 * and affaires may be absent.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsOptions(
    @Json(name = "entry_types") val entryTypes: List<TsEntryType>,
    val projects: List<TsProject>,
    val rules: TsRules?,
    val affaires: List<TsAffaire>? = null,
)
