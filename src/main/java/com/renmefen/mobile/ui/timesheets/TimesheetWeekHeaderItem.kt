/*
 * Shows the timesheet page header with a clock icon and the title "Mes heures". Its subtitle gives
 * the week number and the range from fmtRange.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.components.KrmPageHeader

@Composable
@Suppress("FunctionNaming", "ktlint:standard:function-naming")
internal fun TimesheetWeekHeaderItem(week: TsWeek?) {
  // A null week gives a null subtitle rather than placeholder text.
  KrmPageHeader(
    icon = Icons.Filled.Schedule,
    title = "Mes heures",
    subtitle = week?.let { "Semaine ${it.weekNumber} · ${fmtRange(it)}" },
  )
}
