/*
 * Pairs a task id with a title that may be absent.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsTask(val id: Long, val title: String?)
