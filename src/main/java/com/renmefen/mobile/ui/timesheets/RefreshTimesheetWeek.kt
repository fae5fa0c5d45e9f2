/*
 * Wraps loadTimesheetWeek so the refreshing state is set true before the load and false after it
 * returns. The other states pass straight through to that loader unchanged.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

internal suspend fun refreshTimesheetWeek(
    refreshing: MutableState<Boolean>,
    repo: TimesheetRepository,
    store: AuthStore,
    error: MutableState<String?>,
    cursorDate: MutableState<String?>,
    week: MutableState<TsWeek?>,
    loading: MutableState<Boolean>,
    suggestions: MutableState<List<TsSuggestion>>,
) {
    refreshing.value = true
    loadTimesheetWeek(repo, store, error, cursorDate, week, loading, suggestions)
    refreshing.value = false
}
