/*
 * Stores the given week in rejectingWeek, replacing any earlier value.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.MutableState

private fun setRejectingWeek(rejectingWeek: MutableState<TeamWeekDto?>, week: TeamWeekDto) {
    rejectingWeek.value = week
}
