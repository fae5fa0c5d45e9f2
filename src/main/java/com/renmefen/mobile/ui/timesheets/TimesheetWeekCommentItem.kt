/*
 * Delegates straight to TimesheetWeekCommentCard with the same week, adding nothing of its own.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.Composable

@Composable
@Suppress("FunctionNaming", "ktlint:standard:function-naming")
internal fun TimesheetWeekCommentItem(week: TsWeek) {
  TimesheetWeekCommentCard(week)
}
