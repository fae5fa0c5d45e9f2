/*
 * Forwards one week's action to managerInboxScreenAct, passing the shared screen state through
 * unchanged and reducing the week itself to its id.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

import kotlinx.coroutines.CoroutineScope

private fun actWeek(
    scope: CoroutineScope,
    busyId: MutableState<Long?>,
    store: AuthStore,
    repository: TimesheetRepository,
    isWave2Path: Boolean,
    errorMessage: MutableState<String?>,
    presences: MutableState<List<TeamPresenceDto>>,
    weekStatus: MutableState<String?>,
    weeks: MutableState<List<TeamWeekDto>>,
    loading: MutableState<Boolean>,
    week: TeamWeekDto,
    infoMessage: MutableState<String?>,
) {
    // Only week.id goes to managerInboxScreenAct directly; the full week and infoMessage reach it
    // only through the WeekInfoCallback built here with the repository.
    managerInboxScreenAct(scope, busyId, store, repository, isWave2Path, errorMessage, presences, weekStatus, weeks, loading, week.id, WeekInfoCallback(repository, week, infoMessage))
}
