/*
 * Optional per-week permission flags; a null submit, approve or reject makes TsWeek fall back to
 * its legacy booleans.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsWeekCan(
    val submit: Boolean? = null,
    val approve: Boolean? = null,
    val reject: Boolean? = null,
    val hierarchy: Boolean? = null,
)
