/*
 * Reloads the leave list by handing the same state holders straight to loadLeaves.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

/** Recharge la liste des congés. */
internal suspend fun reloadLeaves(
    repository: LeaveRepository,
    store: AuthStore,
    items: MutableState<List<LeaveItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<LeavesPage?>,
    noEmployee: MutableState<Boolean>,
    page: MutableState<Int>,
) {
    // Takes no refreshing holder, unlike the pull-to-refresh path, so it cannot drive that
    // indicator.
    loadLeaves(repository, store, items, loading, error, data, noEmployee, page)
}
