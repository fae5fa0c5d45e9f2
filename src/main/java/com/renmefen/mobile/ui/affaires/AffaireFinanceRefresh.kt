/*
 * Wraps the finance reload in a busy flag so the UI can show a refresh indicator while load fills
 * the schedule, amendment, billing and subcontract states.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

/** Recharge les données finance en signalant le rafraîchissement en cours. */
private suspend fun refreshAffaireFinance(
    refreshing: MutableState<Boolean>,
    repo: AffaireFieldRepository, uuid: String, store: AuthStore, billingOn: Boolean, subsOn: Boolean,
    schedules: MutableState<List<Schedule>?>, schedulesCan: MutableState<Map<String, Boolean>>,
    schedulesError: MutableState<String?>,
    amendments: MutableState<Amendments?>, amendmentsError: MutableState<String?>,
    billing: MutableState<ABilling?>, subcontracts: MutableState<ASubcontracts?>,
) {
    // Set before load so observers see the refresh start right away.
    refreshing.value = true
    load(
        repo, uuid, store, billingOn, subsOn, schedules, schedulesCan,
        schedulesError, amendments, amendmentsError, billing, subcontracts,
    )
    // Cleared only after load returns.
    refreshing.value = false
}
