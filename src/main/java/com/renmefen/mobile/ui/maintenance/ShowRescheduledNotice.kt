/*
 * Reloads the inspection detail after a reschedule, then tells the user the new date.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

/** Replanification : recharge le détail et affiche la date cible dans un snackbar. */
internal suspend fun showRescheduledNotice(
    snackbar: SnackbarHostState, date: String,
    repo: MaintenanceRepository, scheduleUuid: String, store: AuthStore,
    errorState: MutableState<String?>,
    detailState: MutableState<InspectionDetailDto?>,
    resultsState: MutableState<List<InspectionResultDto>>,
    loadingState: MutableState<Boolean>,
) {
    // The reload runs first, so the snackbar appears only after the detail, results and loading
    // states are refreshed.
    loadInspectionDetail(repo, scheduleUuid, store, errorState, detailState, resultsState, loadingState)
    // showSnackbar suspends until the snackbar is dismissed or times out, so the caller resumes
    // only after that.
    snackbar.showSnackbar("Passage replanifié au ${fmtDate(date)}")
}
