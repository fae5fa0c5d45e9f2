/*
 * Runs a planning reload through loadPlanning while its own refreshing flag is set. Loading, data
 * and error are left for loadPlanning to update.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.time.LocalDate

// Pull-to-refresh: flags the refresh indicator while the planning reloads.
internal suspend fun refreshPlanning(
    store: AuthStore,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    start: MutableState<LocalDate>,
    period: MutableState<PlanningPeriod>,
    data: MutableState<PlanningPayload>,
    error: MutableState<String?>,
) {
    refreshing.value = true
    loadPlanning(store, loading, start, period, data, error)
    // The flag is cleared only after loadPlanning returns, so the indicator stays up for the whole
    // suspended load.
    refreshing.value = false
}
